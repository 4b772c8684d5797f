// Stand-in for the host platform: temporary file cache (kd.bos.cache); see TempFileCacheDownloadable.
package kd.bos.cache;

import java.io.InputStream;

public abstract class TempFileCache {

    /** Stores the stream for timeoutSeconds and returns its URL relative to the site root. */
    public abstract String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    /** Same as saveAsUrl, but the URL is absolute (the client context path in front). */
    public abstract String saveAsFullUrl(String name, InputStream in, int timeoutSeconds);

    /** The content behind a URL returned by saveAsUrl or saveAsFullUrl. */
    public abstract InputStream getInputStream(String url);
}
