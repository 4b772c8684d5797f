// Stand-in for the host platform: attachment file service (kd.bos.fileservice); files are stored on disk under FileServiceFactory.filesDir().
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileService {

    private static Log log = LogFactory.getLog(FileService.class);

    FileService() {
    }

    /** The download url of a stored file: attachment/download.do?path=<path>. */
    public static String downloadUrl(String storedPath) {
        return "attachment/download.do?path=" + URLEncoder.encode(storedPath, StandardCharsets.UTF_8);
    }

    /** The (still url-encoded) path a url carries in "path=...", or the text itself when it carries none. */
    public static String pathOf(String url) {
        int at = url.indexOf("path=");
        if (at < 0) {
            return url;
        }
        String p = url.substring(at + "path=".length());
        int amp = p.indexOf('&');
        return amp < 0 ? p : p.substring(0, amp);
    }

    /**
     * Stores the stream (and closes it) at the item's path and returns the stored path, which
     * getInputStream and delete accept. An existing file is replaced, or with
     * createNewFileWhenExists the new one gets a free name "name(1).ext".
     */
    public String upload(FileItem item) {
        if (item == null || item.getInputStream() == null) {
            throw new IllegalArgumentException("upload: no file content");
        }
        String path = item.getPath();
        if (path == null || path.trim().isEmpty()) {
            path = item.getFileName();
        }
        Path target = resolve(path);
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(target.getParent());
            if (item.isCreateNewFileWhenExists()) {
                target = reserveFreeName(target);
            }
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return relative(target);
    }

    public InputStream getInputStream(String path) {
        Path file = existing(path);
        if (file == null) {
            throw new UncheckedIOException(new NoSuchFileException(String.valueOf(path)));
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes the stored file; a path with no file is ignored. */
    public void delete(String path) {
        Path file = existing(path);
        if (file == null) {
            log.warn("delete: no file at {}", path);
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes a zip of the requested folders and files to out (finished, not closed: out stays the
     * caller's). A requested file that is not stored is left out and logged.
     */
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
        Set<String> names = new HashSet<>();
        try {
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                if (dir == null) {
                    continue;
                }
                String prefix = cleanName(dir.getName());
                if (!prefix.isEmpty()) {
                    prefix = prefix + "/";
                    if (names.add(prefix)) {
                        zip.putNextEntry(new ZipEntry(prefix));
                        zip.closeEntry();
                    }
                }
                for (BatchDownloadRequest.File f : dir.getFiles()) {
                    if (f == null) {
                        continue;
                    }
                    Path file = existing(f.getPath());
                    if (file == null) {
                        log.warn("batchDownload: no file at {}", f.getPath());
                        continue;
                    }
                    String name = cleanName(f.getName());
                    if (name.isEmpty()) {
                        name = file.getFileName().toString();
                    }
                    zip.putNextEntry(new ZipEntry(freeEntryName(names, prefix, name)));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
            zip.finish();
            zip.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String freeEntryName(Set<String> names, String prefix, String name) {
        String entry = prefix + name;
        for (int i = 1; !names.add(entry); i++) {
            entry = prefix + numbered(name, i);
        }
        return entry;
    }

    private static String cleanName(String name) {
        if (name == null) {
            return "";
        }
        String s = name.replace('\\', '/').trim();
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.replace("../", "").replace("/..", "");
    }

    private static Path reserveFreeName(Path target) throws IOException {
        String name = target.getFileName().toString();
        Path candidate = target;
        for (int i = 1;; i++) {
            try {
                Files.createFile(candidate);
                return candidate;
            } catch (FileAlreadyExistsException e) {
                candidate = target.resolveSibling(numbered(name, i));
            }
        }
    }

    private static String numbered(String name, int i) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return name + "(" + i + ")";
        }
        return name.substring(0, dot) + "(" + i + ")" + name.substring(dot);
    }

    private static String relative(Path file) {
        return FileServiceFactory.filesDir().relativize(file).toString().replace('\\', '/');
    }

    /** The stored file for a path (or a URL carrying path=...), or null when there is none. */
    private static Path existing(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        String p = pathOf(path.trim());
        Path file = resolve(p);
        if (!Files.isRegularFile(file) && p.indexOf('%') >= 0) {
            file = resolve(URLDecoder.decode(p, StandardCharsets.UTF_8));
        }
        return Files.isRegularFile(file) ? file : null;
    }

    private static Path resolve(String path) {
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        Path root = FileServiceFactory.filesDir();
        Path file = root.resolve(p).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new IllegalArgumentException("invalid file path: " + path);
        }
        return file;
    }
}
