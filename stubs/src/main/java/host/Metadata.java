// Stand-in host: the metadata that joins plug-ins, forms, lists, operations, routes and entities
// to the host, read from every metadata.properties file on the class path.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public final class Metadata {
    private static Properties props;

    private Metadata() {
    }

    private static synchronized Properties props() {
        if (props == null) {
            Properties all = new Properties();
            try {
                Enumeration<URL> urls = Metadata.class.getClassLoader().getResources("metadata.properties");
                for (URL url : Collections.list(urls)) {
                    Properties one = new Properties();
                    try (InputStream in = url.openStream()) {
                        one.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                    for (String key : one.stringPropertyNames()) {
                        String value = one.getProperty(key);
                        String old = all.getProperty(key);
                        all.setProperty(key, old == null || old.isEmpty() ? value : old + "," + value);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("metadata not readable", e);
            }
            props = all;
        }
        return props;
    }

    public static String get(String key) {
        return props().getProperty(key);
    }

    /** A comma-separated entry as a list (empty when absent). */
    public static List<String> list(String key) {
        String value = get(key);
        List<String> out = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }

    /** The entity a property of an entity refers to ("entity.<e>.refs" or "entity.*.refs"). */
    public static String ref(String entity, String property) {
        for (String key : new String[]{"entity." + entity + ".refs", "entity.*.refs"}) {
            for (String pair : list(key)) {
                String[] kv = pair.split(":");
                if (kv.length == 2 && kv[0].trim().equals(property)) {
                    return kv[1].trim();
                }
            }
        }
        return null;
    }
}
