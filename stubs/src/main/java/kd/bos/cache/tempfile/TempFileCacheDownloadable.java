// Stand-in for the host platform: downloadable temp-file cache (kd.bos.cache.tempfile); bytes are kept on disk under <files folder>/tmp, keyed by an id in the URL.
package kd.bos.cache.tempfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TempFileCacheDownloadable extends TempFileCache {

    private static Log log = LogFactory.getLog(TempFileCacheDownloadable.class);

    /** The one config key of this store; URLs are tempfile/download.do?configKey=tempfile&id=<id>. */
    public static final String CONFIG_KEY = "tempfile";
    public static final String URL_PREFIX = "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=";
    /** Site root put in front of full URLs when the request context has no client path. */
    public static final String DEFAULT_CONTEXT_PATH = "http://127.0.0.1/";

    private static final String EXPIRES = ".expires";

    @Override
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return URL_PREFIX + save(name, in, timeoutSeconds);
    }

    @Override
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String base = null;
        RequestContext rc = RequestContext.get();
        if (rc != null) {
            base = rc.getClientFullContextPath();
        }
        if (base == null || base.trim().isEmpty()) {
            base = DEFAULT_CONTEXT_PATH;
        }
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        return base + saveAsUrl(name, in, timeoutSeconds);
    }

    @Override
    public InputStream getInputStream(String url) {
        String id = idOf(url);
        Content content = id == null ? null : get(CONFIG_KEY, id);
        if (content == null) {
            throw new UncheckedIOException(new NoSuchFileException("temp file not found or expired: " + url));
        }
        return content.getInputStream();
    }

    /** The stored file with this id, or null when there is none or it has expired. */
    public Content get(String configKey, String id) {
        if (id == null || !id.matches("[0-9a-fA-F]{32}")) {
            return null;
        }
        Path dir = root().resolve(id);
        if (expired(id)) {
            remove(id);
            return null;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path f : files) {
                if (Files.isRegularFile(f)) {
                    return new Content(f);
                }
            }
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return null;
    }

    /** The id in a temp-file URL (its id= parameter), or null. */
    public static String idOf(String url) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        String query = q >= 0 ? url.substring(q + 1) : url;
        for (String param : query.split("&")) {
            if (param.startsWith("id=")) {
                return param.substring(3);
            }
        }
        return null;
    }

    private String save(String name, InputStream in, int timeoutSeconds) {
        if (in == null) {
            throw new IllegalArgumentException("temp file: no content");
        }
        sweep();
        String id = UUID.randomUUID().toString().replace("-", "");
        Path dir = root().resolve(id);
        try (InputStream src = in) {
            Files.createDirectories(dir);
            Files.copy(src, dir.resolve(fileName(name)));
            if (timeoutSeconds > 0) {
                long expires = System.currentTimeMillis() + timeoutSeconds * 1000L;
                Files.write(root().resolve(id + EXPIRES), Long.toString(expires).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return id;
    }

    private static String fileName(String name) {
        String n = name == null ? "" : name.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1).trim();
        if (n.isEmpty() || n.equals(".") || n.equals("..")) {
            return "file";
        }
        return n;
    }

    private static boolean expired(String id) {
        Path marker = root().resolve(id + EXPIRES);
        try {
            String text = new String(Files.readAllBytes(marker), StandardCharsets.UTF_8).trim();
            return Long.parseLong(text) < System.currentTimeMillis();
        } catch (NoSuchFileException e) {
            return false;
        } catch (IOException | NumberFormatException e) {
            return true;
        }
    }

    /** Removes the expired files. */
    private static void sweep() {
        Path root = root();
        if (!Files.isDirectory(root)) {
            return;
        }
        try (DirectoryStream<Path> markers = Files.newDirectoryStream(root, "*" + EXPIRES)) {
            for (Path m : markers) {
                String f = m.getFileName().toString();
                String id = f.substring(0, f.length() - EXPIRES.length());
                if (expired(id)) {
                    remove(id);
                }
            }
        } catch (IOException e) {
            log.warn("temp file sweep failed: {}", e.getMessage());
        }
    }

    private static void remove(String id) {
        Path dir = root().resolve(id);
        try {
            if (Files.isDirectory(dir)) {
                try (Stream<Path> all = Files.walk(dir)) {
                    all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            Files.deleteIfExists(root().resolve(id + EXPIRES));
        } catch (IOException e) {
            log.warn("temp file {} not removed: {}", id, e.getMessage());
        }
    }

    private static Path root() {
        return FileServiceFactory.filesDir().resolve("tmp");
    }

    /** A stored temp file. */
    public static class Content {

        private final Path file;

        Content(Path file) {
            this.file = file;
        }

        public InputStream getInputStream() {
            try {
                return Files.newInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
