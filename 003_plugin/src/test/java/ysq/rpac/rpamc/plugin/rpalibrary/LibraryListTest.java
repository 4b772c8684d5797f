/*
 * Tests the component library list end to end. `upload` zips a component package, stores it in the
 * attachment file service and registers it through the library route. Each test then opens the
 * list with Host.openList, selects rows and clicks its download and remove buttons. `synced`
 * counts the entries the sync route reports, so every change in the list is checked against that
 * route as well. `fetch` reads a download URL back so the served bytes can be compared with the
 * uploaded package.
 */
package ysq.rpac.rpamc.plugin.rpalibrary;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FileServer;
import host.Host;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.Ipkg;

/** The component list: download and delete of components the designer uploaded. */
class LibraryListTest extends HostTestBase {

    /**
     * Runs a GET controller call and casts the result to CustomApiResult. Converting its data
     * through JSON.toJSON lets callers read fields such as code or result whatever Java type the
     * data holds.
     */
    private static JSONObject call(String path, Map<String, Object> params) {
        CustomApiResult<?> r = (CustomApiResult<?>) Host.callController("GET", path, null, params, null);
        return (JSONObject) JSON.toJSON(r.getData());
    }

    /** The designer uploads a component package through the file service and the library route. */
    private static byte[] upload(String code) {
        // The package's Project.json takes its name and description from code and fixes the
        // version at 1.0. The list is later expected to show exactly that name and version.
        byte[] pkg = Ipkg.zip(true, "Project.json", "{\"ProName\":\"" + code + "\",\"version\":\"1.0\",\"proDesc\":\"" + code
                + "\",\"ProChange\":\"init\"}", "a.ilib", "{\"node_panel\":{\"NodeMenuGroup\":\"Excel\",\"NodeTitle\":\"" + code + "\"}}");
        // The nanoTime folder gives each upload its own storage path, so the two uploads in the
        // second test do not share one file.
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("c.ipkg", "studio/" + System.nanoTime() + "/c.ipkg",
                new ByteArrayInputStream(pkg)));
        // A code of 0 means the route accepted the registration. The package bytes are returned so
        // the download can be compared byte for byte.
        assertEquals(0, call("rpaLibrary/library", Map.of("url", FileServer.url(path), "size", pkg.length)).getIntValue("code"));
        return pkg;
    }

    private static int synced() {
        return call("rpaLibrary/library/sync", null).getJSONArray("result").size();
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    void anUploadedComponentListsDownloadsAndIsDeleted() throws IOException {
        byte[] pkg = upload("mylib");
        ListView list = Host.openList("ysq_rpa_library", null);
        assertEquals(List.of(Map.of("ysq_lib_show_name", "mylib", "ysq_lib_ver", "1.0")), list.getCells());
        assertEquals(1, synced());

        // The download button needs exactly one selected row, and its URL is read from the list's
        // first recorded download.
        list.select(list.getRowIds().get(0));
        list.itemClick("ysq_down_btn");
        String url = list.getDownloads().get(0);
        assertArrayEquals(pkg, fetch(url));

        list.itemClick("ysq_remove_btn");
        assertEquals("删选选中的1条记录后将无法恢复，包含这些自定义组件的流程可能无法正常运行，确认要删除该记录吗？", list.getConfirms().get(0).getMessage());
        // Only a Yes answer deletes. The test then expects the row, the sync entry, every
        // bd_attachment row and the served file to be gone.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("删除成功"), list.getMessages());
        assertTrue(list.getCells().isEmpty());
        assertEquals(0, synced());
        assertTrue(QueryServiceHelper.query("bd_attachment", "id", null).isEmpty());
        assertThrows(FileNotFoundException.class, () -> fetch(url));
    }

    @Test
    void theButtonsNeedTheirSelectionAndTheDeleteItsYes() {
        upload("lib1");
        upload("lib2");
        ListView list = Host.openList("ysq_rpa_library", null);
        // Both buttons are clicked with nothing selected, then download is clicked with both rows
        // selected. This yields the three refusal messages in order, and no download or confirm is
        // recorded.
        list.itemClick("ysq_down_btn");
        list.itemClick("ysq_remove_btn");
        list.select(list.getRowIds().toArray());
        list.itemClick("ysq_down_btn");
        assertEquals(List.of("请选择要下载的的组件。", "请选择要执行的数据。", "只能选择一条数据。"), list.getMessages());
        assertTrue(list.getDownloads().isEmpty());
        assertTrue(list.getConfirms().isEmpty());

        list.itemClick("ysq_remove_btn");
        assertTrue(list.getConfirms().get(0).getMessage().startsWith("删选选中的2条记录"));
        // Answering No leaves both rows and both sync entries in place.
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(2, list.getRowIds().size());
        assertEquals(2, synced());
    }
}
