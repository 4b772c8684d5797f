/*
 * Drives the shared-file controller through uploads, listings, downloads and deletes, then checks
 * the stored content, the ysq_rpa_file_log rows and the job's file reference count. A file's
 * content is first put in the attachment file service. Its URL is then registered through
 * /share/file/uploadFile in either the "user" scope or the "proc" scope, and the proc scope is
 * tied to job J1. Calls made without a commtoken act as the designer, and calls made with one act
 * as a robot. Several assertions index into the log, so the order of calls in each test matters.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;

/**
 * The shared-file controller: files are uploaded, listed, downloaded and deleted by a robot (with
 * its commtoken) in its job's process scope or by the designer (without one) in the user's scope.
 */
class ShareFileApiTest extends HostTestBase {

    private JSONObject call(String method, String path, Map<String, Object> params, Object body) {
        return call(null, method, path, params, body);
    }

    /**
     * The commtoken header is sent only when a token is given. The body is sent as a JSON string,
     * and the result's data comes back as a JSONObject holding code and result.
     */
    private JSONObject call(String token, String method, String path, Map<String, Object> params, Object body) {
        CustomApiResult<?> r = (CustomApiResult<?>) Host.callController(method, path, token == null ? null : Map.of("commtoken", token),
                params, body == null ? null : JSON.toJSONString(body));
        return (JSONObject) JSON.toJSON(r.getData());
    }

    /** Uploads a file of the text to the scope (user, or proc with job J1). */
    private JSONObject upload(String token, String upType, String fileName, String text, String... more) {
        // The jobNo is always J1 unless the extra pairs replace it; passing "jobNo", "" produces
        // the empty-job case. fileSize is the text's char count, which matches the byte count for
        // the ASCII texts used here.
        Map<String, Object> file = new HashMap<>(Map.of("upType", upType, "fileName", fileName, "fileSize", (long) text.length(),
                "url", stored(fileName, text), "jobNo", "J1"));
        // The extra arguments are read as key/value pairs, so an odd count would index past the
        // end of the array.
        for (int i = 0; i < more.length; i += 2) {
            file.put(more[i], more[i + 1]);
        }
        return call(token, "POST", "/share/file/uploadFile", null, file);
    }

    private static String read(String url) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The file log: "type/agent alias" of each row, oldest first. */
    private List<String> log() {
        List<String> out = new ArrayList<>();
        // The rows are sorted by ascending id, so positions such as log().get(4) follow the order
        // of the operations.
        QueryServiceHelper.query("ysq_rpa_file_log", "ysq_opt_type,ysq_agent_alias", null, "id asc")
                .forEach(r -> out.add(r.getString("ysq_opt_type") + "/" + r.getString("ysq_agent_alias")));
        return out;
    }

    private int jobFileCount() {
        return QueryServiceHelper.queryOne("ysq_rpa_job", "ysq_file_ref_count", new QFilter[]{new QFilter("ysq_job_no", "=", "J1")})
                .getInt("ysq_file_ref_count");
    }

    private String stored(String name, String text) {
        // The nanoTime path segment keeps repeated names such as report.xlsx from sharing one
        // storage path.
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "t/" + System.nanoTime() + "/" + name,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    private JSONObject list() {
        // Only page 1 is requested and no size is given, so the service's default page size
        // applies.
        Map<String, Object> q = new HashMap<>();
        q.put("upType", "user");
        q.put("page", 1);
        return call("GET", "/share/file/fileList", q, null).getJSONObject("result");
    }

    @Test
    void aFileIsListedAfterUploadAndGoneAfterDelete() {
        // The tag uses a full-width comma, and the listing is expected to return it as "发票, 2024".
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
        // A second delete of the same file finds nothing and returns 70004.
        assertEquals(70004, call("POST", "/share/file/deleteFile", null, Map.of("upType", "user", "fileName", "report.xlsx")).getIntValue("code"));
    }

    @Test
    void uploadRulesRefuseBadFiles() {
        Map<String, Object> file = new HashMap<>(Map.of("upType", "user", "fileName", "a.exe", "fileSize", 5L,
                "url", stored("a.exe", "x"), "isOverwrite", "no"));
        // An .exe name is refused with 70011.
        assertEquals(70011, call("POST", "/share/file/uploadFile", null, file).getIntValue("code"));
        file.put("fileName", "a.txt");
        file.put("fileTag", "1,2,3,4,5,6");
        // Six tags are refused with 70017.
        assertEquals(70017, call("POST", "/share/file/uploadFile", null, file).getIntValue("code"));
        file.put("fileTag", "");
        file.put("upType", "other");
        // An upType other than user or proc is refused with 70014.
        assertEquals(70014, call("POST", "/share/file/uploadFile", null, file).getIntValue("code"));
    }

    @Test
    void aRobotsFileBelongsToItsJobsProcessAndIsOverwrittenOnRequest() throws IOException {
        String token = robot("PC-001", "财务1号");
        save("ysq_rpa_job", "ysq_job_no", "J1", "ysq_proc_code", "invoice", "ysq_proc_name", "开票");
        // The robot uploads into the proc scope of job J1. The row is expected to take the job's
        // process code, the robot's agent number and create type LOCAL.
        JSONObject up = upload(token, "proc", "report.xlsx", "v1", "fileTag", "月报");
        assertEquals(0, up.getIntValue("code"));
        assertEquals("v1", read(up.getJSONObject("result").getString("url")));
        DynamicObject row = QueryServiceHelper.queryOne("ysq_rpa_sfile", "ysq_proc_code,ysq_agent_no,ysq_file_create_type,ysq_job_no", null);
        assertEquals(List.of("invoice", "PC-001", "LOCAL", "J1"), List.of(row.getString("ysq_proc_code"), row.getString("ysq_agent_no"),
                row.getString("ysq_file_create_type"), row.getString("ysq_job_no")));
        assertEquals(1, jobFileCount());

        // The upper-case name with overwrite "yes" replaces report.xlsx, and the log records this
        // as a robot overwrite. The name match ignores case.
        upload(token, "proc", "REPORT.xlsx", "v2", "isOverwrite", "yes");
        // The designer uploads the same name without overwrite, so the file is kept as
        // report(1).xlsx.
        upload(null, "proc", "report.xlsx", "v3", "isOverwrite", "no");
        JSONObject page = call(token, "GET", "/share/file/fileList", Map.of("upType", "proc", "jobNo", "J1"), null).getJSONObject("result");
        assertEquals(2, page.getIntValue("total"));
        assertEquals("report(1).xlsx", page.getJSONArray("list").getJSONObject(0).getString("fileName"));
        JSONObject one = call(token, "GET", "/share/file/download", Map.of("upType", "proc", "jobNo", "J1", "fileName", "report.xlsx", "isLaster", "yes"), null);
        // The download returns v2, the overwritten content rather than v1.
        assertEquals("v2", read(one.getJSONObject("result").getString("url")));
        // The designer's log entry has an empty agent alias.
        assertEquals(List.of("机器人上传/财务1号", "机器人覆盖/财务1号", "设计器上传/", "机器人下载/财务1号"), log());
        // The count is 2: the overwrite added no reference, and the renamed copy added one.
        assertEquals(2, jobFileCount());

        assertEquals(0, call(token, "POST", "/share/file/deleteFile", null, Map.of("upType", "proc", "jobNo", "J1", "fileName", "report.xlsx")).getIntValue("code"));
        assertEquals("机器人删除/财务1号", log().get(4));
        assertEquals(1, jobFileCount());
        // Deleting report.xlsx drops the job count from 2 to 1 and leaves one bd_attachment row.
        assertEquals(1, QueryServiceHelper.query("bd_attachment", "id", null).size());
    }

    @Test
    void aProcScopeNeedsAKnownJobWithAProcessAndTheTotalSpaceIsKept() {
        // The proc-scope checks run in order: an empty jobNo gives 700026, an unknown J1 gives
        // 70019, and J1 without a process gives 70022.
        assertEquals(700026, upload(null, "proc", "a.txt", "x", "jobNo", "").getIntValue("code"));
        assertEquals(70019, upload(null, "proc", "a.txt", "x").getIntValue("code"));
        save("ysq_rpa_job", "ysq_job_no", "J1");
        assertEquals(70022, upload(null, "proc", "a.txt", "x").getIntValue("code"));
        // The capacity is set to 3. "xyz" (3) fits, and adding "x" would make 4, giving 700027.
        // Overwriting a.txt with "abc" stays at 3 and is accepted, with "true" read as overwrite.
        save("ysq_sys_config", "ysq_key", "share_file_capacity", "ysq_value", "3");
        assertEquals(0, upload(null, "user", "a.txt", "xyz").getIntValue("code"));
        assertEquals(700027, upload(null, "user", "b.txt", "x").getIntValue("code"));
        assertEquals(0, upload(null, "user", "a.txt", "abc", "isOverwrite", "true").getIntValue("code"));
    }

    @Test
    void theListPagesFromOneAndFiltersByNameAndTag() {
        upload(null, "user", "Alpha.txt", "1", "fileTag", "发票");
        upload(null, "user", "beta.txt", "2", "fileTag", "合同");
        upload(null, "user", "alphabet.pdf", "3");
        // Pages count from 1. Page 2 with size 2 out of 3 files holds one file, Alpha.txt, which
        // was uploaded first.
        Map<String, Object> q = new HashMap<>(Map.of("upType", "user", "page", 2, "size", 2));
        JSONObject second = call("GET", "/share/file/fileList", q, null).getJSONObject("result");
        assertEquals(3, second.getIntValue("total"));
        assertEquals("Alpha.txt", second.getJSONArray("list").getJSONObject(0).getString("fileName"));
        // Only Alpha.txt matches. Its name contains "alpha" in any case and its tag is in the
        // list, while alphabet.pdf has no tag and beta.txt fails the name.
        q = new HashMap<>(Map.of("upType", "user", "fileName", "ALPHA", "fileTag", "发票,合同"));
        assertEquals(1, call("GET", "/share/file/fileList", q, null).getJSONObject("result").getIntValue("total"));
    }

    @Test
    void downloadTakesTheNewestOrOldestAndBatchDownloadLogsEachFile() throws IOException {
        upload(null, "user", "report.xlsx", "old", "fileTag", "月报");
        upload(null, "user", "report.pdf", "new", "fileTag", "月报");
        upload(null, "user", "notes.txt", "n");
        // Both report files match "report". "yes" and "true" return the newer pdf, and "no" and
        // "false" return the older xlsx.
        for (String isLaster : new String[]{"yes", "true", "no", "false"}) {
            JSONObject r = call("GET", "/share/file/download", Map.of("upType", "user", "fileName", "report", "isLaster", isLaster), null);
            assertEquals(isLaster.startsWith("n") || isLaster.startsWith("f") ? "old" : "new", read(r.getJSONObject("result").getString("url")), isLaster);
        }
        String unknownRobot = "no-such-token";
        // The token matches no robot, yet the batch download still succeeds and is logged as a
        // robot download with an empty alias.
        JSONObject batch = call(unknownRobot, "GET", "/share/file/batchDownload", Map.of("upType", "user", "fileName", "REPORT", "fileTag", "月报"), null);
        List<String> names = new ArrayList<>();
        batch.getJSONArray("result").forEach(f -> names.add(((JSONObject) f).getString("fileName")));
        assertEquals(List.of("report.pdf", "report.xlsx"), names);
        // Three uploads and four downloads fill entries 0 to 6, so the batch's two files are
        // logged at 7 and 8.
        assertEquals(List.of("机器人下载/", "机器人下载/"), log().subList(7, 9));
        assertEquals(70004, call("GET", "/share/file/batchDownload", Map.of("upType", "user", "fileName", "none"), null).getIntValue("code"));
        assertEquals(70004, call("GET", "/share/file/download", Map.of("upType", "user", "fileName", "none.txt"), null).getIntValue("code"));
    }

    @Test
    void anotherUsersFileIsNotTheCallersToDelete() {
        upload(null, "user", "mine.txt", "x");
        // The test signs in as a second user, so the first user's file no longer falls in the
        // caller's user scope.
        Host.signIn(Host.addUser("lisi", "李四", org), org, "t-other");
        assertEquals(70004, call("GET", "/share/file/download", Map.of("upType", "user", "fileName", "mine.txt"), null).getIntValue("code"));
        // The download returned 70004, but deleting the other user's file returns 70010 instead.
        assertEquals(70010, call("POST", "/share/file/deleteFile", null, Map.of("upType", "user", "fileName", "mine.txt")).getIntValue("code"));
    }
}
