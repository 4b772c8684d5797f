// Stand-in for the host platform: installed apps by number.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }

    public static class AppInfo {
        private final String number;

        public AppInfo(String number) {
            this.number = number;
        }

        public String getId() {
            return number;
        }

        public String getNumber() {
            return number;
        }
    }
}
