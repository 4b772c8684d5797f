/*
 * Uploads a file's bytes to the attachment file service, then registers the file through the
 * shared-file API. The test then downloads the file and deletes it on the shared-file list. It
 * checks that the API's own list sees the deletion. The screen and the API read and write the same
 * rows and stored files.
 */
package ysq.rpac.rpamc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.result.CustomApiResult;

/** The shared-file API and the file screens work on the same rows and files. */
class ShareFileJourneyTest {

    /**
     * Serialises a non-null body to JSON, leaves a null body as null, and returns the controller
     * result's data as JSON with "code" and "result".
     */
    private static JSONObject call(String method, String path, Map<String, Object> params, Object body) {
        CustomApiResult<?> r = (CustomApiResult<?>) Host.callController(method, path, null, params, body == null ? null : JSON.toJSONString(body));
        return (JSONObject) JSON.toJSON(r.getData());
    }

    @Test
    void aFileUploadedThroughTheApiIsListedDownloadedAndDeletedOnTheScreens() throws IOException {
        Host.reset();
        long org = Host.addOrg("01", "总部", null);
        Host.signIn(Host.addUser("zhangsan", "张三", org), org, "t" + UUID.randomUUID().toString().replace("-", ""));
        // The unique path keeps stored files of separate runs apart, and the API gets the stored
        // location as the file's url.
        String stored = FileServiceFactory.getAttachmentFileService().upload(new FileItem("report.xlsx", "t/" + System.nanoTime() + "/report.xlsx",
                new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))));
        assertEquals(0, call("POST", "/share/file/uploadFile", null,
                Map.of("upType", "user", "fileName", "report.xlsx", "fileSize", 5L, "url", stored)).getIntValue("code"));

        ListView list = Host.openList("ysq_rpa_sfile", null);
        assertEquals("report.xlsx", list.getCells().get(0).get("ysq_file_name"));
        // A size of 5 bytes is shown as "5B".
        assertEquals("5B", list.getCells().get(0).get("ysq_file_size_show"));
        list.select(list.getRowIds().get(0)).itemClick("ysq_btn_download");
        // The download records the stored location, and reading it back gives the uploaded bytes.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(list.getDownloads().get(0))) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The row chosen for the download is still selected, so the toolbar delete removes it.
        list.itemClick("tbldel");
        assertEquals(0, list.getRows().size());
        // The API's list for "user" uploads now has a total of 0.
        assertEquals(0, call("GET", "/share/file/fileList", Map.of("upType", "user"), null).getJSONObject("result").getIntValue("total"));
    }
}
