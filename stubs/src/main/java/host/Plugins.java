// Stand-in host: creates plug-in instances named in the metadata.
package host;

public final class Plugins {
    private Plugins() {
    }

    public static Object create(String className) {
        try {
            return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }
}
