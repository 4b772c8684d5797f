// Stand-in for the host platform: cache factory (kd.bos.cache); only the temp-file cache is used.
package kd.bos.cache;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new TempFileCacheDownloadable();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
