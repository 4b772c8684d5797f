// Stand-in for the host platform: a batch download of stored files as one zip (kd.bos.fileservice).
package kd.bos.fileservice;

public class BatchDownloadRequest {

    private final String name;
    private Dir[] dirs = new Dir[0];

    public BatchDownloadRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Dir[] getDirs() {
        return dirs;
    }

    public void setDirs(Dir[] dirs) {
        this.dirs = dirs == null ? new Dir[0] : dirs;
    }

    /** A folder in the zip; a blank name puts its files at the top level. */
    public static class Dir {

        private final String name;
        private File[] files = new File[0];

        public Dir(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public File[] getFiles() {
            return files;
        }

        public void setFiles(File[] files) {
            this.files = files == null ? new File[0] : files;
        }
    }

    /** A stored file (by its file-service path) and its name in the zip. */
    public static class File {

        private final String name;
        private final String path;

        public File(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }
    }
}
