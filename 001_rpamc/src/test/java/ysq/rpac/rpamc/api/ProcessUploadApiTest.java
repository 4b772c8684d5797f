/*
 * Tests the designer's process publishing through the API host: upprocCheck, upproc with a URL on
 * the file service, and what republishing a version does to its jobs and schedules. It also covers
 * a robot heartbeat that picks up a dispatched task and the RpaService package checks. Most tests
 * first call studio() to save the studio agent whose agent number is the signed-in user id; the
 * first test shows the check is refused without it. publish stores the bytes and passes name, size
 * and file server URL, while rows reads a table with optional filters.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FileServer;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.api.oapi.RpaService;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.Ipkg;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.task.JobStatusChangeTask;

/** The designer's process upload, package checks and a job run from an uploaded version. */
class ProcessUploadApiTest extends HostTestBase {

    /** The studio seat a licensed bind would have made for the signed-in user. */
    private void studio() {
        // The agent number is the user id as text and the type is studio; upprocCheck answers with
        // the licence message until this row exists.
        save("ysq_rpa_agent", "ysq_agent_no", String.valueOf(user), "ysq_agent_type", "studio", "org", org);
    }

    private static ISearchApiResultVO call(String route, Map<String, Object> query) {
        // The query map is copied into a HashMap and passed as the fourth argument, with no
        // headers and no body.
        return (ISearchApiResultVO) Host.callApi(route, null, null, new HashMap<>(query));
    }

    /** The designer puts the package on the file service and publishes its URL. */
    private static ISearchApiResultVO publish(byte[] pkg) {
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("p.ipkg", "studio/" + System.nanoTime() + "/p.ipkg",
                new ByteArrayInputStream(pkg)));
        return call("/app/ysq_rpamc/upproc", Map.of("name", "p.ipkg", "size", pkg.length, "url", FileServer.url(path)));
    }

    private static DynamicObjectCollection rows(String entity, String fields, QFilter... filters) {
        return QueryServiceHelper.query(entity, fields, filters);
    }

    @Test
    void theUploadCheckAnswersNewOtherOrgOrOverwrite() {
        Map<String, Object> q = Map.of("procCode", "P_INV", "procVer", "1.0.0");
        // Without a studio row the check returns code 1 and the licence message.
        ISearchApiResultVO refused = call("/app/ysq_rpamc/upprocCheck", q);
        assertEquals(1, refused.getCode());
        assertEquals("无可用许可，请联系您的管理员。", refused.getMsg());
        studio();
        // Leaving out procVer makes the check throw KDException instead of returning a code.
        assertThrows(KDException.class, () -> call("/app/ysq_rpamc/upprocCheck", Map.of("procCode", "P_INV")));
        // Result 0 means the code is new, a process with the same code in rootOrg gives 1, and
        // after P_INV 1.0.0 is published in the user's own org the same query gives 2.
        assertEquals(0, call("/app/ysq_rpamc/upprocCheck", q).getResult());
        save("ysq_rpa_process", "ysq_proc_code", "P_HR", "org", rootOrg);
        assertEquals(1, call("/app/ysq_rpamc/upprocCheck", Map.of("procCode", "P_HR", "procVer", "1.0.0")).getResult());
        assertEquals(0, publish(Ipkg.process("P_INV", "1.0.0", "[]")).getCode());
        assertEquals(2, call("/app/ysq_rpamc/upprocCheck", q).getResult());
    }

    @Test
    void theDesignerPublishesAStreamedPackageFromTheFileService() {
        studio();
        // sized false builds the zip without entry sizes; the package has Project.json,
        // Project.int with one input named path, and Main.py.
        byte[] streamed = Ipkg.zip(false, "Project.json", "{\"ProName\":\"P_INV\",\"version\":\"1.0.0\",\"ProChange\":\"init\",\"ProStudio\":\"2023.3.2.0\","
                + "\"proDesc\":\"发票\"}", "Project.int", "{\"Inputs\":[{\"Name\":\"path\",\"Type\":\"text\"}]}", "Main.py", Ipkg.MAIN_PY);
        ISearchApiResultVO r = publish(streamed);
        assertEquals(0, r.getCode());
        DynamicObject version = rows("ysq_rpa_process_ver", "id,ysq_proc_fid,ysq_proc_file,ysq_param_tag,billno").get(0);
        // upproc returns the new version row's id as its result.
        assertEquals(r.getResult(), version.getLong("id"));
        DynamicObject process = rows("ysq_rpa_process", "id,ysq_proc_ver,ysq_proc_type,billno,org").get(0);
        // The version points at its process through ysq_proc_fid and carries the same bill number.
        assertEquals(process.getLong("id"), version.getLong("ysq_proc_fid"));
        assertEquals(process.getString("billno"), version.getString("billno"));
        assertEquals("common", process.getString("ysq_proc_type"));
        assertEquals(org, process.getLong("org"));
        // The stored file path is /doc/ipkg/ followed by hex digits and dashes, not the uploaded
        // studio path.
        assertTrue(version.getString("ysq_proc_file").matches("/doc/ipkg/[-0-9a-f]+\\.ipkg"));
        assertTrue(version.getString("ysq_param_tag").contains("path"));
        assertEquals(1, AttachmentServiceHelper.getAttachments("ysq_rpa_process_ver", version.getLong("id"), "attachmentpanel").size());

        assertEquals(0, publish(Ipkg.process("P_INV", "1.1.0", "[]")).getCode());
        // Publishing 1.1.0 moves the single process row's current version forward.
        assertEquals("1.1.0", rows("ysq_rpa_process", "ysq_proc_ver").get(0).getString("ysq_proc_ver"));
    }

    @Test
    void overwritingAVersionCancelsItsPendingJobsAndRepointsItsSchedules() {
        studio();
        publish(Ipkg.process("P_INV", "1.0.0", "[]"));
        DynamicObject job = save("ysq_rpa_job", "ysq_job_no", "J1", "ysq_status", "pending", "ysq_proc_code", "P_INV", "ysq_proc_ver", "1.0.0");
        DynamicObject sch = save("ysq_process_schedule", "ysq_proc_code", "P_INV", "ysq_proc_ver", "1.0.0");
        // Republishing the same code and version with a new input overwrites the version row
        // instead of adding a second one.
        ISearchApiResultVO r = publish(Ipkg.process("P_INV", "1.0.0", "[{\"Name\":\"day\",\"Type\":\"text\"}]"));
        assertEquals(1, rows("ysq_rpa_process_ver", "id").size());
        // The schedule that named 1.0.0 now points at the version id returned by the overwrite.
        assertEquals(r.getResult(), rows("ysq_process_schedule", "ysq_proc_fid", new QFilter("id", "=", sch.getPkValue())).get(0).getLong("ysq_proc_fid"));
        // The pending job reads cancelled only after JobStatusChangeTask has run, so the status is
        // read after doTask.
        new JobStatusChangeTask().doTask();
        assertEquals("cancelled", rows("ysq_rpa_job", "ysq_status", new QFilter("id", "=", job.getPkValue())).get(0).getString("ysq_status"));
    }

    @Test
    void anUnreadableUrlOrAnotherCodesNameIsHandled() {
        studio();
        // A URL with no stored file returns code 1 and writes no process row.
        ISearchApiResultVO bad = call("/app/ysq_rpamc/upproc", Map.of("name", "p.ipkg", "size", 1, "url", FileServer.url("studio/none.ipkg")));
        assertEquals(1, bad.getCode());
        assertTrue(rows("ysq_rpa_process", "id").isEmpty());

        // Another code already uses P_INV as its name, so the published version is named P_INV, an
        // underscore and digits.
        save("ysq_rpa_process", "ysq_proc_code", "OTHER", "ysq_proc_name", "P_INV");
        assertEquals(0, publish(Ipkg.process("P_INV", "1.0.0", "[]")).getCode());
        String name = rows("ysq_rpa_process_ver", "ysq_proc_name").get(0).getString("ysq_proc_name");
        assertTrue(name.matches("P_INV_\\d+"), name);
    }

    @Test
    void aRobotGetsTheUploadedVersionOfAnOpenApiTask() {
        studio();
        String token = robot("PC-001", "财务1号");
        publish(Ipkg.process("P_INV", "1.0.0", "[]"));
        long robotId = rows("ysq_rpa_agent", "id", new QFilter("ysq_agent_no", "=", "PC-001")).get(0).getLong("id");
        // performTerminal is the robot's row id as text, read back from ysq_rpa_agent by its agent
        // number.
        Host.service(RpaService.class).addTask(new HashMap<>(Map.of("procCode", "P_INV", "procVer", "1.0.0", "performTerminal", String.valueOf(robotId))));
        // A free heartbeat hands the robot the queued task as proc_run, with a fileUrl under the
        // file server root.
        Object heart = Host.callApi("/app/ysq_rpamc/robotHeart", Map.of("commtoken", token), new HashMap<>(Map.of("data_status", "free")), null);
        JSONObject data = ((JSONObject) JSON.toJSON(heart)).getJSONObject("data");
        assertEquals("proc_run", data.getString("action"));
        assertTrue(data.getString("fileUrl").startsWith(FileServer.root()));
    }

    @Test
    void packageChecksPassAnIntactAppButTheSignatureStaysRefused() {
        RpaService rpa = Host.service(RpaService.class);
        // Ipkg.app builds an app package carrying a signature value; it passes the intact check
        // but fails the signature check.
        Map<String, Object> app = rpa.readIpkgFile(new ByteArrayInputStream(Ipkg.app("APP1", "1.0.0", "SIGN")));
        assertEquals("APP1", app.get("proCode"));
        assertEquals(Map.of("result", true, "message", "Ipkg校验结果正确"), rpa.checkIpkgIntact(app));
        assertEquals(Map.of("result", false, "message", "Ipkg签名校验失败"), rpa.checkStandIpkg(app));

        Map<String, Object> process = rpa.readIpkgFile(new ByteArrayInputStream(Ipkg.process("P_INV", "1.0.0", "[]")));
        // A plain process package fails the intact check on ProAppInfos; removing mainPySize turns
        // the answer into the Main.py message, so that check comes first.
        assertEquals("Ipkg包中ProAppInfos字段非法", rpa.checkIpkgIntact(process).get("message"));
        process.remove("mainPySize");
        assertEquals("Ipkg包中缺失Main.py文件", rpa.checkIpkgIntact(process).get("message"));
        // checkStandIpkg reports the missing proAppInfos field for the same map.
        assertEquals("Ipkg包中缺少proAppInfos字段", rpa.checkStandIpkg(process).get("message"));
    }
}
