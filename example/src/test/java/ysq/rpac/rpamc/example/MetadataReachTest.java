/*
 * Checks that every concrete entry class in the plug-in, API, controller and task packages appears
 * in some metadata.properties value. classNames gathers class names from each class-path root,
 * whether jar or directory, and namedClasses gathers the listed names. The test then loads each
 * class and keeps those that extend a plug-in or task base or carry the controller annotation. It
 * collects the kept classes that no value names.
 */
package ysq.rpac.rpamc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.io.InputStreamReader;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.schedule.executor.AbstractTask;

/** Every plug-in, web-API plug-in, controller and task class is named in some metadata file. */
class MetadataReachTest {

    /**
     * Resolves the path against every class-path root, so classes split over several jars or
     * output folders are all found; nested and anonymous classes are kept here and skipped by the
     * caller.
     */
    private static List<String> classNames(String packagePath) throws IOException {
        List<String> out = new ArrayList<>();
        Enumeration<URL> urls = MetadataReachTest.class.getClassLoader().getResources(packagePath);
        for (URL url : Collections.list(urls)) {
            if ("jar".equals(url.getProtocol())) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    // A jar entry such as "ysq/rpac/rpamc/api/X.class" becomes
                    // "ysq.rpac.rpamc.api.X".
                    jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(packagePath) && n.endsWith(".class"))
                            .forEach(n -> out.add(n.replace('/', '.').replace(".class", "")));
                }
            } else {
                Path root = new File(url.getPath()).toPath();
                try (Stream<Path> files = Files.walk(root)) {
                    // The walk is recursive, so a file sub/A.class under the plugin root becomes
                    // "ysq.rpac.rpamc.plugin.sub.A"; separators are first turned into '/' so the
                    // result is the same on Windows.
                    files.filter(f -> f.toString().endsWith(".class")).forEach(f ->
                            out.add((packagePath + "/" + root.relativize(f)).replace(File.separatorChar, '/').replace('/', '.').replace(".class", "")));
                }
            }
        }
        return out;
    }

    /** Every class name that some metadata value lists. */
    private static Set<String> namedClasses() throws IOException {
        Set<String> names = new HashSet<>();
        // Every metadata.properties on the class path counts, and each is read as UTF-8 rather
        // than the ISO-8859-1 that Properties assumes for a raw stream.
        for (URL url : Collections.list(MetadataReachTest.class.getClassLoader().getResources("metadata.properties"))) {
            Properties props = new Properties();
            try (InputStream in = url.openStream()) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            for (String key : props.stringPropertyNames()) {
                // Keys are ignored and each value is split on commas and trimmed, so "a.B, c.D"
                // adds two names.
                for (String part : props.getProperty(key).split(",")) {
                    names.add(part.trim());
                }
            }
        }
        return names;
    }

    @Test
    void everyEntryClassIsReachedFromTheMetadata() throws Exception {
        Set<String> named = namedClasses();
        List<String> missing = new ArrayList<>();
        for (String root : new String[]{"ysq/rpac/rpamc/plugin", "ysq/rpac/rpamc/api", "ysq/rpac/rpamc/controller", "ysq/rpac/rpamc/common/task"}) {
            for (String name : classNames(root)) {
                // Names with '$' are nested or anonymous classes, which are not checked.
                if (name.contains("$")) {
                    continue;
                }
                // Class.forName also runs the class's static initialisers, so a class that fails
                // there fails the test.
                Class<?> c = Class.forName(name);
                boolean entry = AbstractFormPlugin.class.isAssignableFrom(c) || AbstractOperationServicePlugIn.class.isAssignableFrom(c)
                        || IBillWebApiPlugin.class.isAssignableFrom(c) || c.isAnnotationPresent(ApiController.class)
                        || AbstractTask.class.isAssignableFrom(c);
                // Abstract bases match the type checks but cannot be registered, so they are left
                // out.
                if (entry && !Modifier.isAbstract(c.getModifiers()) && !named.contains(name)) {
                    missing.add(name);
                }
            }
        }
        // Comparing with an empty list makes a failure print every missing name.
        assertEquals(List.of(), missing);
    }
}
