/*
 * Drives the my-apps import form against the host and checks its outcome. Each test seeds
 * app-centre rows through save, opens the my-apps list, uploads a package built by Ipkg and clicks
 * save, then reads the form's messages, confirms, attachments and stored rows. The first test
 * walks the refusals in turn, each on a freshly opened list, and ends by requiring that no my-apps
 * row was written. The second imports an open-source package, then reimports a newer version
 * behind a confirm. The third checks that template defaults become attachments on the my-apps row.
 */
package ysq.rpac.rpamc.plugin.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.utils.IpkgUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

/** Importing a standard app package into my apps: the package checks, then the import behind them. */
class AppImportJobsTest extends HostTestBase {
    /**
     * Reuses the app code defined by AppCenterJobsTest instead of a literal of its own.
     */
    private static final String CCB = AppCenterJobsTest.CCB;

    /**
     * Seeds the app-centre row an uploaded package is matched against: the permit code is RPA_APP_
     * plus the code, the same rule Ipkg uses for PermitCode, and product type 1 matches Ipkg's
     * default ProductType.
     */
    private DynamicObject center(String code, String openSource) {
        return save("ysq_app_center", "ysq_proc_code", code, "ysq_app_name", "建行回单下载", "ysq_app_product_type", "1",
                "ysq_app_open_source", openSource, "ysq_app_permit_code", "RPA_APP_" + code, "ysq_last_version", "1.0.1.0");
    }

    /** Opens the import from my apps, uploads the package (when given) and clicks save. */
    private FormView importing(ListView myApps, byte[] ipkg) {
        myApps.itemClick("ysq_btn_import");
        // The import form is whatever the list showed last, so it is read straight after the
        // button click.
        FormView form = myApps.lastShownForm();
        // A null package skips the upload, which is how the empty-package message is reached.
        if (ipkg != null) {
            form.upload("ysq_attachmentpanelap", "app.ipkg", ipkg);
        }
        form.click("ysq_btn_save");
        return form;
    }

    /**
     * Opens a fresh list on every call so messages from earlier refusals don't pile up, requires
     * exactly one message and returns it.
     */
    private String refusal(byte[] ipkg) {
        List<String> messages = importing(Host.openList("ysq_app_mine", null), ipkg).getMessages();
        assertEquals(1, messages.size(), messages.toString());
        return messages.get(0);
    }

    @Test
    void everyPackageCheckRefusesAndTheSignatureCheckStaysRefused() {
        String illegal = "导入失败，请上传合法的RPA标准应用。";
        // The centre row is closed-source, so a package for this code that claims IsOpenSource yes
        // is refused further down.
        center(CCB, "no");
        assertEquals("流程包不可为空。", refusal(null));
        assertEquals(illegal, refusal("not a zip".getBytes(StandardCharsets.UTF_8)));
        Ipkg unsigned = new Ipkg(CCB, "建行回单下载", "1.0.1.0", "no");
        // Dropping SignCode alone turns an otherwise matching package into an illegal one.
        unsigned.appInfos.remove("SignCode");
        assertEquals(illegal, refusal(unsigned.bytes()));
        // 1.0.1.0.12345 has 13 characters, two more than the 11 allowed.
        assertEquals("流程版本过长，只能为1~11字符", refusal(new Ipkg(CCB, "建行回单下载", "1.0.1.0.12345", "no").bytes()));
        // A code with no app-centre row gets the generic illegal text, not a message of its own.
        assertEquals(illegal, refusal(new Ipkg("ysq_not_in_centre", "别的应用", "1.0", "no").bytes()));
        Ipkg otherType = new Ipkg(CCB, "建行回单下载", "1.0.1.0", "no");
        // ProductType 2 against the centre row's 1 gives the product-type message.
        otherType.exteInfos.put("ProductType", "2");
        assertEquals("保存失败,请根据当前系统类型上传对应的应用包。", refusal(otherType.bytes()));
        assertEquals(illegal, refusal(new Ipkg(CCB, "建行回单下载", "1.0.1.0", "yes").bytes()));

        // a closed app's package needs its signature, which the verifier never accepts
        byte[] signed = new Ipkg(CCB, "建行回单下载", "1.0.1.0", "no").bytes();
        assertEquals(illegal, refusal(signed));
        // Reads the package back and calls the closed-package check directly to see the cause that
        // the form reports only as the generic text; both info maps are rewrapped as HashMaps
        // before the call.
        Map<String, Object> info = IsearchFileUtils.readIpkgFile(new java.io.ByteArrayInputStream(signed));
        info.put("proAppInfos", new HashMap<>((Map<?, ?>) info.get("proAppInfos")));
        info.put("proAppExteInfos", new HashMap<>((Map<?, ?>) info.get("proAppExteInfos")));
        assertEquals("Ipkg签名校验失败", IpkgUtils.checkNoOpenIpkg(info).get("message"));

        // With a common process of the same name present, the same signed package gets the
        // name-exists message in place of the signature refusal.
        save("ysq_rpa_process", "ysq_proc_code", "ysq_other", "ysq_proc_name", "建行回单下载", "ysq_proc_type", "common");
        assertEquals("“流程名”已存在。", refusal(signed));
        // For an open-source app the clash is by code: a hand-written process already holds
        // ysq_open_app, so the package is refused although its name differs.
        center("ysq_open_app", "yes");
        save("ysq_rpa_process", "ysq_proc_code", "ysq_open_app", "ysq_proc_name", "手写流程", "ysq_proc_type", "common");
        assertEquals("流程已存在。请删除同名流程或修改流程包名称后再上传。", refusal(new Ipkg("ysq_open_app", "开源应用", "1.0", "yes").bytes()));
        // No refusal may leave a my-apps row behind.
        assertEquals(0, QueryServiceHelper.query("ysq_app_mine", "id", null).size());
    }

    /**
     * Loads every row of the entity and requires exactly one, naming the entity on failure; the
     * import tests use it to prove that rows were updated in place, not added.
     */
    private static DynamicObject one(String entity, String fields) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, fields, null);
        assertEquals(1, rows.length, entity);
        return rows[0];
    }

    @Test
    void anOpenSourcePackageIsImportedAndAReimportReplacesItAfterConfirm() {
        String code = "ysq_open_app";
        center(code, "yes");
        // added from the app centre ("use"), not imported yet
        save("ysq_app_mine", "ysq_proc_code", code, "ysq_app_name", "开源回单", "ysq_status", "noActivated");
        ListView myApps = Host.openList("ysq_app_mine", null);
        // The package carries a file parameter tpl whose default is data/tpl.xlsx with the text
        // A1.
        FormView form = importing(myApps, new Ipkg(code, "开源回单", "1.0", "yes").withTemplate("tpl", "data/tpl.xlsx", "A1").bytes());
        // A successful save closes the form and reports its message on the list.
        assertTrue(form.isClosed());
        assertEquals(List.of("操作成功。"), myApps.getMessages());

        DynamicObject mine = one("ysq_app_mine", "*");
        // The row added from the centre turns from noActivated to Activated; one() would fail if
        // the import had added a second row.
        assertEquals("Activated", mine.getString("ysq_status"));
        assertEquals("1.0", mine.getString("ysq_last_version"));
        // The template is attached to the my-apps row under the parameter's name, with the file's
        // base name.
        assertEquals("tpl.xlsx", AttachmentServiceHelper.getAttachments("ysq_app_mine", mine.getPkValue(), "tpl").get(0).get("name"));
        DynamicObject proc = one("ysq_rpa_process", "*");
        // The imported process is typed standard and belongs to the test's org.
        assertEquals("standard", proc.getString("ysq_proc_type"));
        assertEquals("开源回单", proc.getString("ysq_proc_name"));
        assertEquals(org, proc.getDynamicObject("org").getLong("id"));
        DynamicObject ver = one("ysq_rpa_process_ver", "*");
        assertEquals(proc.getLong("id"), ver.getLong("ysq_proc_fid"));
        assertEquals("1.0", ver.getString("ysq_proc_ver"));
        String file = (String) AttachmentServiceHelper.getAttachments("ysq_rpa_process_ver", ver.getPkValue(), "attachmentpanel").get(0).get("name");
        assertTrue(file.endsWith(".ipkg") && ver.getString("ysq_proc_file").endsWith(file), file);

        // A schedule on version 1.0 and a pending job are seeded so that the reimport's effect on
        // them can be checked.
        long sch = save("ysq_process_schedule", "ysq_proc_code", code, "ysq_sch_name", "每日", "ysq_proc_ver", "1.0").getLong("id");
        save("ysq_rpa_job", "ysq_proc_code", code, "ysq_status", "pending", "ysq_job_no", "J-1");
        FormView again = importing(myApps, new Ipkg(code, "开源回单", "1.1", "yes").bytes());
        // The reimport waits for a confirm whose text names the app and the new version 1.1.
        assertEquals("当前应用已存在，是否确认覆盖更新当前开源回单应用？应用名称：开源回单；应用版本：1.1", again.getConfirms().get(0).getMessage());
        again.answerConfirm(MessageBoxResult.Yes);
        assertTrue(again.isClosed());
        // Still exactly one process and one version row, both now at 1.1.
        proc = one("ysq_rpa_process", "id,ysq_proc_ver");
        assertEquals("1.1", proc.getString("ysq_proc_ver"));
        assertEquals("1.1", one("ysq_rpa_process_ver", "ysq_proc_ver").getString("ysq_proc_ver"));
        // The schedule keeps pointing at the same process and moves to 1.1.
        DynamicObject schedule = QueryServiceHelper.queryOne("ysq_process_schedule", "ysq_proc_fid,ysq_proc_ver", new QFilter[]{new QFilter("id", "=", sch)});
        assertEquals(proc.getLong("id"), schedule.getLong("ysq_proc_fid"));
        assertEquals("1.1", schedule.getString("ysq_proc_ver"));
        // The job status is read after JobStatusChangeTask has run.
        Host.runTask("JobStatusChangeTask", null);
        assertEquals("cancelled", QueryServiceHelper.queryOne("ysq_rpa_job", "ysq_status", null).getString("ysq_status"));
        // Each import adds a history row, newest first: seq 1 holds 1.1 and seq 2 holds 1.0.
        // Sorting the seq:code strings makes the assert independent of collection order while seq
        // stays one digit.
        List<String> versions = new java.util.ArrayList<>();
        one("ysq_app_mine", "*").getDynamicObjectCollection("ysq_rpa_app_mine_ver")
                .forEach(v -> versions.add(v.getInt("seq") + ":" + v.getString("ysq_app_ver_code")));
        versions.sort(null);
        assertEquals(List.of("1:1.1", "2:1.0"), versions);
    }

    @Test
    void twoFileParametersDefaultingToOneTemplateEachGetTheTemplate() throws java.io.IOException {
        center("ysq_open_app", "yes");
        save("ysq_app_mine", "ysq_proc_code", "ysq_open_app", "ysq_app_name", "开源回单", "ysq_status", "noActivated");
        // Both tpl and tpl2 default to the same data/tpl.xlsx; files is keyed by path, so the
        // package holds that file once.
        importing(Host.openList("ysq_app_mine", null), new Ipkg("ysq_open_app", "开源回单", "1.0", "yes")
                .withTemplate("tpl", "data/tpl.xlsx", "A1").withTemplate("tpl2", "data/tpl.xlsx", "A1").bytes());
        // Each parameter must still get its own attachment of the file, whose bytes read back
        // through the attachment file service as A1.
        for (String param : new String[]{"tpl", "tpl2"}) {
            Map<String, Object> att = AttachmentServiceHelper.getAttachments("ysq_app_mine", one("ysq_app_mine", "id").getPkValue(), param).get(0);
            assertEquals("tpl.xlsx", att.get("name"));
            try (java.io.InputStream in = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(att.get("url").toString())) {
                assertEquals("A1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
