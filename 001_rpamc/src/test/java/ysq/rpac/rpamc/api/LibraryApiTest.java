/*
 * Exercises the component library controller end to end. A test builds an ipkg zip in memory, puts
 * it on the attachment file service and posts its URL and size to rpaLibrary/library. It then
 * reads the stored ysq_rpa_library row, its attachment, the activated check and the sync list.
 * upload overwrites the path field, so a test that uploads twice must copy it before the second
 * upload, as the replacement test does. The cases cover a sized and a streamed zip, a newer
 * version replacing the owner's older one, refused inputs, and a second user blocked by the first
 * user's component code.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FileServer;
import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.Ipkg;

/** The designer's component library: upload, exists for me and sync. */
class LibraryApiTest extends HostTestBase {

    /**
     * Calls the controller with GET and unwraps CustomApiResult's data into a JSONObject, so
     * callers read code, msg and result from the same object.
     */
    private static JSONObject call(String path, Map<String, Object> params) {
        CustomApiResult<?> r = (CustomApiResult<?>) Host.callController("GET", path, null, params, null);
        return (JSONObject) JSON.toJSON(r.getData());
    }

    /** A component package: Project.json and one .ilib per node title, in menu group Excel. */
    private static byte[] component(boolean sized, String code, String version, String... titles) {
        // Two slots hold Project.json and its JSON, then each title takes a name and a body: three
        // titles give 2 + 6 = 8 entries, with node i at index 2 + 2i and its body at 3 + 2i.
        String[] entries = new String[2 + 2 * titles.length];
        entries[0] = "Project.json";
        // proDesc is the code, a space and the version, which is why the stored description reads
        // mylib 1.0 below.
        entries[1] = "{\"ProName\":\"" + code + "\",\"version\":\"" + version + "\",\"proDesc\":\"" + code + " " + version
                + "\",\"ProChange\":\"init\"}";
        for (int i = 0; i < titles.length; i++) {
            entries[2 + 2 * i] = "nodes/n" + i + ".ilib";
            entries[3 + 2 * i] = "{\"node_panel\":{\"NodeMenuGroup\":\"Excel\",\"NodeTitle\":\"" + titles[i] + "\"}}";
        }
        // sized is passed on to Ipkg.zip; the streamed-package test uses false and still expects
        // the node titles to be read.
        return Ipkg.zip(sized, entries);
    }

    /** The stored path of the last package uploaded. */
    private String path;

    /** The designer puts the package on the file service and uploads its URL; "code msg". */
    private String upload(byte[] pkg) {
        // The nanoTime folder gives each upload its own stored path, so a second upload doesn't
        // land on the first file.
        path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("c.ipkg", "studio/" + System.nanoTime() + "/c.ipkg",
                new ByteArrayInputStream(pkg)));
        JSONObject r = call("rpaLibrary/library", Map.of("url", FileServer.url(path), "size", pkg.length));
        // Joins code and msg with a space so a test can compare both in one assertEquals.
        return r.getIntValue("code") + " " + r.getString("msg");
    }

    private static DynamicObjectCollection libraries() {
        return QueryServiceHelper.query("ysq_rpa_library", "id,ysq_lib_code,ysq_lib_ver,ysq_lib_desc,ysq_lib_menu,ysq_lib_show_name,"
                + "ysq_lib_size,ysq_lib_pro_change,billno,billstatus,creator,org", null);
    }

    private static boolean activated(String code) {
        return call("rpaLibrary/library/activated", Map.of("libCode", code)).getJSONObject("result").getBooleanValue("existed");
    }

    @Test
    void anUploadedComponentIsStoredFoundAndSynced() {
        byte[] pkg = component(true, "mylib", "1.0", "Read", "Write");
        assertEquals("0 上传成功", upload(pkg));
        DynamicObject lib = libraries().get(0);
        // One string holds code, version, description, menu group, titles joined by a comma, byte
        // size, change note and bill status; the titles Read and Write give Read,Write.
        assertEquals("mylib/1.0/mylib 1.0/Excel/Read,Write/" + pkg.length + "/init/A",
                String.join("/", lib.getString("ysq_lib_code"), lib.getString("ysq_lib_ver"), lib.getString("ysq_lib_desc"),
                        lib.getString("ysq_lib_menu"), lib.getString("ysq_lib_show_name"), lib.getString("ysq_lib_size"),
                        lib.getString("ysq_lib_pro_change"), lib.getString("billstatus")));
        assertTrue(lib.getString("billno").matches("RPALibrary_\\d{6}_\\d{5}"));
        assertEquals(user, lib.getLong("creator"));
        assertEquals(org, lib.getLong("org"));
        long id = lib.getLong("id");
        // The row's attachment panel must point at the same URL that was posted.
        assertEquals(FileServer.url(path), AttachmentServiceHelper.getAttachments("ysq_rpa_library", id, "attachmentpanel").get(0).get("url"));

        assertTrue(activated("mylib"));
        assertEquals(false, activated("other"));

        JSONObject sync = call("rpaLibrary/library/sync", null);
        assertEquals(0, sync.getIntValue("code"));
        JSONObject vo = sync.getJSONArray("result").getJSONObject(0);
        assertEquals("/doc/ilib/" + id + "/mylib.ipkg", vo.getString("libUrl"));
        // libKdUrl is the uploaded URL with the server root cut off except its last character, so
        // it starts with the character that ends root().
        assertEquals(FileServer.url(path).substring(FileServer.root().length() - 1), vo.getString("libKdUrl"));
        // The last field is the signed-in user's name from the test base, which sync reports as
        // userName.
        assertEquals("mylib/1.0/mylib 1.0/init/" + pkg.length + "/张三", String.join("/", vo.getString("libCode"), vo.getString("libVer"),
                vo.getString("libDesc"), vo.getString("proChange"), vo.getString("libSize"), vo.getString("userName")));
    }

    @Test
    void aStreamedPackageIsReadWhole() {
        assertEquals("0 上传成功", upload(component(false, "mylib", "1.0", "Read")));
        DynamicObject lib = libraries().get(0);
        assertEquals("mylib Excel Read", lib.getString("ysq_lib_code") + " " + lib.getString("ysq_lib_menu") + " " + lib.getString("ysq_lib_show_name"));
    }

    @Test
    void theOwnerReplacesAnOlderVersion() {
        assertEquals("0 上传成功", upload(component(true, "mylib", "1.0", "Read")));
        String old = path;
        // The old id and path are kept so that, after the second upload, the test can check that
        // the old attachment and the old file are both gone.
        long oldId = libraries().get(0).getLong("id");
        assertEquals("0 上传成功", upload(component(true, "mylib", "2.0", "Read", "Write")));
        DynamicObjectCollection libs = libraries();
        assertEquals(1, libs.size());
        assertEquals("2.0 Read,Write", libs.get(0).getString("ysq_lib_ver") + " " + libs.get(0).getString("ysq_lib_show_name"));
        assertTrue(AttachmentServiceHelper.getAttachments("ysq_rpa_library", oldId, "attachmentpanel").isEmpty());
        // Reading the old stored path must fail with UncheckedIOException, showing the file was
        // removed from the file service and not only the row.
        assertThrows(UncheckedIOException.class, () -> FileServiceFactory.getAttachmentFileService().getInputStream(old));
        assertEquals("2.0", call("rpaLibrary/library/sync", null).getJSONArray("result").getJSONObject(0).getString("libVer"));
    }

    @Test
    void badUploadsAreRefused() {
        // 200 MB plus one byte is refused with the size message, even though the URL given is not
        // a real one.
        Map<String, Object> big = new HashMap<>(Map.of("url", "x", "size", 200 * 1024 * 1024 + 1));
        assertEquals("ipkg包超过200MB", call("rpaLibrary/library", big).getString("msg"));
        JSONObject noUrl = call("rpaLibrary/library", Map.of("size", 1));
        assertEquals(-1, noUrl.getIntValue("code"));
        assertEquals("url is empty", noUrl.getString("msg"));
        assertEquals("-1 文件解析失败", upload("not a zip".getBytes()));
        // A zip with only an .ilib and no Project.json gets the same parse failure as bytes that
        // are not a zip.
        assertEquals("-1 文件解析失败", upload(Ipkg.zip(true, "a.ilib", "{\"node_panel\":{\"NodeTitle\":\"Read\"}}")));
        // A file server URL with no stored file also fails to parse; it is called directly because
        // upload would store a file first.
        JSONObject gone = call("rpaLibrary/library", Map.of("url", FileServer.url("studio/none.ipkg"), "size", 1));
        assertEquals("文件解析失败", gone.getString("msg"));
        // None of the refused uploads leaves a library row.
        assertTrue(libraries().isEmpty());
    }

    @Test
    void anotherUsersComponentNameIsRefused() {
        assertEquals("0 上传成功", upload(component(true, "mylib", "1.0", "Read")));
        // Signs in as a second user of the same org and account, so the refusal below turns on who
        // owns the code, not on the org.
        long other = Host.addUser("lisi", "李四", org);
        Host.signIn(other, org, RequestContext.get().getAccountId());
        assertEquals(false, activated("mylib"));
        assertEquals("-1 组件名冲突", upload(component(true, "mylib", "2.0", "Read")));
        DynamicObjectCollection libs = libraries();
        assertEquals(1, libs.size());
        assertEquals("1.0", libs.get(0).getString("ysq_lib_ver"));
        // Sync for the second user still lists the first user's component under the original
        // owner's name.
        assertEquals("张三", call("rpaLibrary/library/sync", null).getJSONArray("result").getJSONObject(0).getString("userName"));
    }
}
