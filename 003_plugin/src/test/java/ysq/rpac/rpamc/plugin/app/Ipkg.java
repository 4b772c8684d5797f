/*
 * Builds standard-app packages in memory for the import tests. The constructor fills the app and
 * extension info maps with values that fit a seeded app-centre row; tests then edit those
 * package-visible maps or add templates, and bytes() serialises everything into a zip. Project.pro
 * holds ProInfo, with both maps embedded as JSON strings, plus GlobalVar; Project.int holds the
 * Inputs array; every entry in files follows under its own path. bytes() reads the fields afresh
 * on each call, so changes must come before it.
 */
package ysq.rpac.rpamc.plugin.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** A standard-app package as the designer writes it: Project.pro, Project.int, Main.py and data files. */
final class Ipkg {
    /**
     * FileSize in the app info is this script's UTF-8 length, so the two must change together.
     */
    static final String MAIN_PY = "# robot\nprint('download receipts')\n";

    /**
     * Insertion-ordered, so the JSON keeps the key order in which the values were put.
     */
    final Map<String, Object> appInfos = new LinkedHashMap<>();
    final Map<String, Object> exteInfos = new LinkedHashMap<>();
    /**
     * Keyed by entry path; a path put twice keeps one entry holding the last content.
     */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    String code;
    String version;
    /**
     * JSON arrays kept as text; withTemplate splices objects into them.
     */
    String inputs = "[]";
    String globalVar = "[]";

    /** A package of the app, of the stand-in's product type 1, with a signature code the verifier refuses. */
    Ipkg(String code, String name, String version, String openSource) {
        this.code = code;
        this.version = version;
        appInfos.put("AppType", "std");
        appInfos.put("DevComCode", "ysq");
        appInfos.put("AppSn", code);
        appInfos.put("IsOpenSource", openSource);
        appInfos.put("FileSize", String.valueOf(MAIN_PY.getBytes(StandardCharsets.UTF_8).length));
        appInfos.put("ProChange", "首次发布");
        appInfos.put("ProVersion", version);
        appInfos.put("SignCode", "c2lnbmVk");
        exteInfos.put("AppName", name);
        exteInfos.put("DevComName", "示例科技");
        exteInfos.put("ProductType", "1");
        exteInfos.put("PermitCode", "RPA_APP_" + code);
        exteInfos.put("PermitGroupNumber", 7);
        exteInfos.put("AppDesc", name + "说明");
        files.put("Main.py", MAIN_PY.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds a file parameter whose default is a template file inside the package. */
    Ipkg withTemplate(String param, String path, String text) {
        // Appends by replacing the closing bracket: on the empty "[]" (length 2) no comma is
        // added, otherwise a comma comes first, so a second template yields ",{...}]". Every ']'
        // is replaced, so names and paths must contain none.
        inputs = inputs.replace("]", (inputs.length() > 2 ? "," : "") + "{\"Name\":\"" + param + "\",\"Type\":\"file\",\"Desc\":\"模板\",\"IsEmpty\":\"0\",\"ItemPos\":\"1\",\"Value\":\"\"}]");
        // The default is ./ plus path, the same path the file is stored under below.
        globalVar = globalVar.replace("]", (globalVar.length() > 2 ? "," : "") + "{\"varname\":\"" + param + "\",\"vardef\":\"./" + path + "\"}]");
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    byte[] bytes() {
        // true asks fastjson for an ordered object, so keys serialise in insertion order.
        JSONObject info = new JSONObject(true);
        info.put("ProName", code);
        info.put("ProVersion", version);
        info.put("ProChange", "首次发布");
        info.put("ProStudio", "2023.3.2.0");
        info.put("ProDesc", "下载回单");
        // The info maps go into ProInfo as JSON strings, not as nested objects.
        info.put("ProAppInfos", JSON.toJSONString(appInfos));
        info.put("ProAppExteInfos", JSON.toJSONString(exteInfos));
        JSONObject pro = new JSONObject(true);
        pro.put("ProInfo", info);
        pro.put("GlobalVar", JSON.parseArray(globalVar));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "Project.pro", pro.toJSONString().getBytes(StandardCharsets.UTF_8));
            put(zip, "Project.int", ("{\"Inputs\":" + inputs + "}").getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                put(zip, f.getKey(), f.getValue());
            }
        } catch (IOException e) {
            // Writes go to a ByteArrayOutputStream, so the IOException is only rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Stored entries, so each entry's size is in its header (the reader skips entries of unknown size). */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        // STORED entries need size, compressed size and CRC set before putNextEntry, or
        // ZipOutputStream throws.
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        e.setCompressedSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setCrc(crc.getValue());
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }
}
