package ysq.rpac.rpamc.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;

/**
 * Small process packages (.ipkg: a zip with Project.json, Project.int and Main.py, and for an app
 * Project.pro) for the tests, built in memory.
 */
public final class Ipkg {
    /**
     * Plain ASCII, so its length() of 15 is also its UTF-8 byte count, which app() writes as
     * FileSize.
     */
    public static final String MAIN_PY = "print('hello')\n";

    private Ipkg() {
    }

    /** A process package; inputs is the JSON array of Project.int's "Inputs". */
    public static byte[] process(String name, String version, String inputs) {
        // Name and version go into the JSON unescaped, so a quote or backslash in either breaks
        // Project.json. There is no Project.pro here, which is what makes this a process and not
        // an app.
        return zip(true, "Project.json", "{\"ProName\":\"" + name + "\",\"version\":\"" + version
                        + "\",\"ProChange\":\"init\",\"ProStudio\":\"2023.3.2.0\",\"proDesc\":\"" + name + " " + version + "\"}",
                "Project.int", "{\"Inputs\":" + inputs + "}", "Main.py", MAIN_PY);
    }

    /** A standard-app package: Project.pro with the app infos (the sign code given), and Main.py. */
    public static byte[] app(String name, String version, String signCode) {
        String appInfos = "{\"AppType\":\"std\",\"DevComCode\":\"DEV01\",\"AppSn\":\"DEV01_" + name + "\",\"IsOpenSource\":\"no\","
                + "\"FileSize\":\"" + MAIN_PY.length() + "\",\"ProChange\":\"init\",\"ProVersion\":\"" + version
                + "\",\"SignCode\":\"" + signCode + "\"}";
        String exteInfos = "{\"AppName\":\"" + name + "\",\"DevComName\":\"开发商\",\"ProductType\":\"1\",\"PermitCode\":\"P01\","
                + "\"PermitGroupNumber\":513,\"AppDesc\":\"\"}";
        // JSON.toJSONString quotes and escapes the two info strings, so ProAppInfos and
        // ProAppExteInfos hold JSON text as string values, not nested objects.
        String pro = "{\"GlobalVar\":[],\"ProInfo\":{\"ProName\":\"" + name + "\",\"ProVersion\":\"" + version
                + "\",\"ProChange\":\"init\",\"ProStudio\":\"2023.3.2.0\",\"ProDesc\":\"app\",\"ProAppInfos\":" + JSON.toJSONString(appInfos)
                + ",\"ProAppExteInfos\":" + JSON.toJSONString(exteInfos) + "}}";
        return zip(true, "Project.pro", pro, "Project.int", "{\"Inputs\":[]}", "Main.py", MAIN_PY);
    }

    /**
     * A zip of name/content pairs. With sized entries each local header states the entry's size;
     * otherwise the entries are streamed (sizes in data descriptors after the data).
     */
    public static byte[] zip(boolean sized, String... nameContent) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments alternate name and content. An odd count fails with
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < nameContent.length; i += 2) {
                // Sizes count UTF-8 bytes, so each Chinese character adds three.
                byte[] bytes = nameContent[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry e = new ZipEntry(nameContent[i]);
                if (sized) {
                    CRC32 crc = new CRC32();
                    crc.update(bytes);
                    // A STORED entry needs its size, compressed size and CRC set before
                    // putNextEntry, or ZipOutputStream throws ZipException.
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(bytes.length);
                    e.setCompressedSize(bytes.length);
                    e.setCrc(crc.getValue());
                }
                zip.putNextEntry(e);
                zip.write(bytes);
                zip.closeEntry();
            }
        } catch (IOException e) {
            // Also reached on a duplicate entry name, which ZipOutputStream refuses with a
            // ZipException.
            throw new UncheckedIOException(e);
        }
        // Read only after try-with-resources has closed the stream, which writes the central
        // directory. Bytes taken earlier are not a complete zip.
        return out.toByteArray();
    }
}
