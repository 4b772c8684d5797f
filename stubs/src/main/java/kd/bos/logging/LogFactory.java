// Stand-in for the host platform: logger factory (kd.bos.logging).
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz == null ? "kd.bos" : clazz.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
