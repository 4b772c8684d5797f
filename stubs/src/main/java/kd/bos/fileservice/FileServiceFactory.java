// Stand-in for the host platform: file service factory (kd.bos.fileservice); files live on disk under the folder of setting rpamc.files.dir.
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

    /** Setting (system property) naming the folder that holds the files. */
    public static final String FILES_DIR_PROPERTY = "rpamc.files.dir";

    private static final FileService ATTACHMENT_FILE_SERVICE = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_FILE_SERVICE;
    }

    /** Folder that holds the stored files: the setting, else rpamc-files in the system temp folder. */
    public static Path filesDir() {
        String dir = System.getProperty(FILES_DIR_PROPERTY);
        if (dir == null || dir.trim().isEmpty()) {
            return Paths.get(System.getProperty("java.io.tmpdir"), "rpamc-files").toAbsolutePath().normalize();
        }
        return Paths.get(dir.trim()).toAbsolutePath().normalize();
    }
}
