package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import ysq.rpac.rpamc.common.HostTestBase;

/** The shared-file controller: a designer's file is listed after upload and gone after delete. */
class ShareFileApiTest extends HostTestBase {

    private JSONObject call(String method, String path, Map<String, Object> params, Object body) {
        CustomApiResult<?> r = (CustomApiResult<?>) Host.callController(method, path, null, params, body == null ? null : JSON.toJSONString(body));
        return (JSONObject) JSON.toJSON(r.getData());
    }

    private String stored(String name, String text) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "t/" + System.nanoTime() + "/" + name,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    private JSONObject list() {
        Map<String, Object> q = new HashMap<>();
        q.put("upType", "user");
        q.put("page", 1);
        return call("GET", "/share/file/fileList", q, null).getJSONObject("result");
    }

    @Test
    void aFileIsListedAfterUploadAndGoneAfterDelete() {
        Map<String, Object> file = new HashMap<>(Map.of("upType", "user", "fileName", "report.xlsx", "fileSize", 5L,
                "url", stored("report.xlsx", "hello"), "isOverwrite", "no", "fileTag", "发票，2024"));
        assertEquals(0, call("POST", "/share/file/uploadFile", null, file).getIntValue("code"));
        JSONObject page = list();
        assertEquals(1, page.getIntValue("total"));
        assertEquals("发票, 2024", page.getJSONArray("list").getJSONObject(0).getString("fileTag"));
        JSONObject download = call("GET", "/share/file/download", Map.of("upType", "user", "fileName", "report.xlsx", "isLaster", "yes"), null);
        assertEquals("report.xlsx", download.getJSONObject("result").getString("fileName"));
        assertEquals(0, call("POST", "/share/file/deleteFile", null, Map.of("upType", "user", "fileName", "report.xlsx")).getIntValue("code"));
        assertEquals(0, list().getIntValue("total"));
        assertEquals(70004, call("POST", "/share/file/deleteFile", null, Map.of("upType", "user", "fileName", "report.xlsx")).getIntValue("code"));
    }

    @Test
    void uploadRulesRefuseBadFiles() {
        Map<String, Object> file = new HashMap<>(Map.of("upType", "user", "fileName", "a.exe", "fileSize", 5L,
                "url", stored("a.exe", "x"), "isOverwrite", "no"));
        assertEquals(70011, call("POST", "/share/file/uploadFile", null, file).getIntValue("code"));
        file.put("fileName", "a.txt");
        file.put("fileTag", "1,2,3,4,5,6");
        assertEquals(70017, call("POST", "/share/file/uploadFile", null, file).getIntValue("code"));
        file.put("fileTag", "");
        file.put("upType", "other");
        assertEquals(70014, call("POST", "/share/file/uploadFile", null, file).getIntValue("code"));
    }
}
