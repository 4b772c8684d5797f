// Stand-in for the host platform: session signing of download URLs (kd.bos.session); the stand-in has no sessions, so the URL is returned unchanged.
package kd.bos.session;

public class EncreptSessionUtils {

    private EncreptSessionUtils() {
    }

    public static String encryptSession(String url) {
        return url;
    }
}
