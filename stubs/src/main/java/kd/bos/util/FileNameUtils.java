// Stand-in for the host platform: attachment path names (kd.bos.util).
package kd.bos.util;

public class FileNameUtils {

    private FileNameUtils() {
    }

    /** Relative file-service path tenant/account/id/fileName. */
    public static String getAttachmentFileName(Object tenantId, Object accountId, Object id, String fileName) {
        return tenantId + "/" + accountId + "/" + id + "/" + fileName;
    }
}
