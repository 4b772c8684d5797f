// Stand-in for the host platform: licence service (kd.bos.servicehelper.license); it always refuses: no group is licensed and every total is 0.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    /** Product (mode) type of this installation; the stand-in has one plain type, 1. */
    public static final int MODE_TYPE = 1;

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkPerformGroup(String groupCode) {
        return new LicenseCheckResult(groupCode);
    }

    public static Integer getTotalNumber(int groupId) {
        return 0;
    }

    public static Integer getModeType() {
        return MODE_TYPE;
    }

    /** Result of a licence group check: never licensed. */
    public static class LicenseCheckResult {

        private final String groupCode;

        LicenseCheckResult(String groupCode) {
            this.groupCode = groupCode;
        }

        public String getGroupCode() {
            return groupCode;
        }

        public Boolean getHasLicense() {
            return Boolean.FALSE;
        }
    }
}
