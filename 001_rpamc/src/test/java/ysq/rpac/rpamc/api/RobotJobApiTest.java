/*
 * Tests the robot-facing routes under /app/ysq_rpamc and the RpaService dispatch methods, against
 * process invoice in the signed-in user's org. Before each test robot PC-001 gets a token and
 * invoice is saved with a released 1.0.0 version; that version's parameters are PARAMS and its
 * attachment panel holds an invoice.ipkg entry. call sends the token as the commtoken header and
 * the body as the third argument, and job reads a job row by its number. The tests cover
 * heartbeats and hand-out order, the process list, run parameters, client runs, jobs a robot
 * started itself, a standard robot's licence refusal, task status and dispatch through addTask.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import ysq.rpac.rpamc.api.oapi.RpaService;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.model.RpaJobVO;

/** The robot's job routes and the dispatch service, on a process "invoice" of the robot's org. */
class RobotJobApiTest extends HostTestBase {
    /**
     * One input named month with value 2024-01; the runParam and getParams tests read these fields
     * back.
     */
    private static final String PARAMS = "[{\"Name\":\"month\",\"Type\":\"string\",\"Value\":\"2024-01\",\"IsEmpty\":\"1\"}]";
    private String token;
    private DynamicObject process;
    private DynamicObject ver;
    /**
     * The host's RpaService, used for calls made without a route.
     */
    private final RpaService service = Host.service(RpaService.class);

    @BeforeEach
    void processWithAPackage() {
        token = robot("PC-001", "财务1号");
        process = process("invoice", "common", org);
        // The version starts with a package attached, so routes that need a file URL find one.
        ver = version("invoice", "1.0.0", "release", PARAMS, true);
    }

    /**
     * Saves a released process whose name equals its code, with current version 1.0.0 and the
     * given type and org.
     */
    private DynamicObject process(String code, String type, long orgId) {
        return save("ysq_rpa_process", "ysq_proc_code", code, "ysq_proc_name", code, "ysq_proc_ver", "1.0.0",
                "ysq_proc_type", type, "ysq_work_status", "release", "org", orgId);
    }

    /**
     * Saves a version row in the user's org; with withPackage its attachment panel gets one entry
     * at /files/ plus the code and .ipkg, which proclist reports as file_url.
     */
    private DynamicObject version(String code, String ver, String workStatus, String params, boolean withPackage) {
        DynamicObject row = save("ysq_rpa_process_ver", "ysq_proc_code", code, "ysq_proc_ver", ver, "ysq_work_status", workStatus,
                "ysq_param_tag", params, "org", org);
        if (withPackage) {
            AttachmentServiceHelper.upload("ysq_rpa_process_ver", row.getLong("id"), "attachmentpanel",
                    List.of(Map.of("name", code + ".ipkg", "url", "/files/" + code + ".ipkg", "size", 10)));
        }
        return row;
    }

    private ISearchApiResultVO call(String route, String commtoken, Map<String, Object> body) {
        // A null token sends an empty header map, which the routes answer with the missing
        // commtoken message.
        return (ISearchApiResultVO) Host.callApi(route, commtoken == null ? Map.of() : Map.of("commtoken", commtoken), body, null);
    }

    private DynamicObject job(String jobNo) {
        return QueryServiceHelper.queryOne("ysq_rpa_job", "id,ysq_status,ysq_proc_ver,ysq_exec_robots_no,ysq_curr_robot_no,ysq_job_type",
                new QFilter[]{new QFilter("ysq_job_no", "=", jobNo)});
    }

    @Test
    void heartbeatsNeedATokenAndAFreeOrBusyStatus() {
        String route = "/app/ysq_rpamc/robotHeart";
        // Each refusal has its own message: no token, an unknown token, no data_status, and an
        // unknown status such as offline, which also returns code 1.
        assertEquals("commtoken is none!", call(route, null, Map.of("data_status", "free")).getMsg());
        assertEquals(BaseVO.ROBOTNONE, call(route, "bad-token", Map.of("data_status", "free")).getMsg());
        assertEquals(BaseVO.RPA_STATUS_NULL, call(route, token, Map.of()).getMsg());
        ISearchApiResultVO offline = call(route, token, Map.of("data_status", "offline"));
        assertEquals(1, offline.getCode());
        assertEquals(BaseVO.RPA_STATUS_ERROR, offline.getMsg());
        // With no queued job a free or a busy heartbeat answers action nothing.
        assertEquals("nothing", JSON.parseObject(JSON.toJSONString(call(route, token, Map.of("data_status", "free", "job_no", "")).getResult())).getString("action"));
        assertEquals("nothing", JSON.parseObject(JSON.toJSONString(call(route, token, Map.of("data_status", "busy", "job_no", "J9")).getResult())).getString("action"));
    }

    /**
     * Returns the job_no of the heartbeat's answer, read by round-tripping the result through
     * JSON.
     */
    private String heart(String status, String jobNo) {
        return JSON.parseObject(JSON.toJSONString(call("/app/ysq_rpamc/robotHeart", token,
                Map.of("data_status", status, "job_no", jobNo)).getResult())).getString("job_no");
    }

    @Test
    void aFreeRobotIsSentItsJobAgainUntilItReportsItThenTheNext() {
        for (String jobNo : List.of("J1", "J2")) {
            // J1 gets order 1 and J2 order 2; both go onto the queue producer with an empty second
            // argument.
            RpaJobVO vo = new RpaJobVO().fromDynamicObject(save("ysq_rpa_job", "ysq_job_no", jobNo, "ysq_status", "pending",
                    "ysq_proc_fid", ver.getLong("id"), "ysq_exec_robots_no", "-PC-001-", "ysq_job_order", jobNo.equals("J1") ? 1L : 2L));
            JobQueueProducer.getInstance().addJob(vo, "");
        }
        // A free robot that reports no job is given J1 again; once it reports J1 it is handed J2.
        assertEquals("J1", heart("free", ""));
        assertEquals("J1", heart("free", ""));
        assertEquals("J2", heart("free", "J1"));
        // After the two tasks run in this order, J1 is recorded as running and J2 is still
        // pending.
        Host.runTask("JobStatusCacheTask", null);
        Host.runTask("JobStatusChangeTask", null);
        assertEquals("running", job("J1").getString("ysq_status"));
        assertEquals("pending", job("J2").getString("ysq_status"));
    }

    @Test
    void proclistShowsTheOrgsOwnProcessesThatHaveAPackage() {
        process("std_app", "standard", org);
        version("std_app", "1.0.0", "release", "", true);
        process("no_file", "common", org);
        version("no_file", "1.0.0", "release", "", false);
        process("sales", "common", Host.addOrg("02", "销售部", null));
        version("sales", "1.0.0", "release", "", true);
        // Of four processes only invoice qualifies: std_app is standard, no_file has no attachment
        // and sales belongs to another org.
        List<?> procs = (List<?>) call("/app/ysq_rpamc/proclist", token, Map.of()).getResult();
        assertEquals(1, procs.size());
        JSONObject proc = (JSONObject) JSON.toJSON(procs.get(0));
        assertEquals("invoice", proc.getString("proc_code"));
        assertTrue(proc.getString("file_url").endsWith("invoice.ipkg"));
        assertEquals("1.0.0", proc.getString("proc_ver"));
    }

    @Test
    void aVersionsInputParametersComeByRouteAndByService() {
        // runParam returns Base64 of a JSON object whose Inputs array holds the version's
        // parameters; an unknown version gives an empty string.
        String encoded = (String) call("/app/ysq_rpamc/runParam", token, Map.of("procCode", "invoice", "procVer", "1.0.0")).getResult();
        JSONArray inputs = JSON.parseObject(new String(Base64.getDecoder().decode(encoded))).getJSONArray("Inputs");
        assertEquals("month", inputs.getJSONObject(0).getString("Name"));
        assertEquals("", call("/app/ysq_rpamc/runParam", token, Map.of("procCode", "invoice", "procVer", "9.9.9")).getResult());

        // getParams needs no token and returns the parameter list itself, Value included.
        List<?> byRoute = (List<?>) call("/app/ysq_rpamc/getParams", null, Map.of("procCode", "invoice", "procVer", "1.0.0")).getResult();
        assertEquals("2024-01", ((Map<?, ?>) byRoute.get(0)).get("Value"));
        // With no procVer the service picks the released 1.0.10 and skips the 2.0.0 draft.
        version("invoice", "1.0.10", "release", "[{\"Name\":\"year\"}]", false);
        version("invoice", "2.0.0", "draft", "[{\"Name\":\"draft\"}]", false);
        assertEquals("year", service.getParams(new HashMap<>(Map.of("procCode", "invoice"))).get(0).get("Name"));
        // A missing code, an unknown code and a draft version each throw KDException with their
        // own message.
        assertEquals("流程编号为空！", assertThrows(KDException.class, () -> service.getParams(new HashMap<>())).getMessage());
        assertEquals("流程不存在！", assertThrows(KDException.class, () -> service.getParams(new HashMap<>(Map.of("procCode", "x")))).getMessage());
        assertEquals("流程版本不存在！", assertThrows(KDException.class,
                () -> service.getParams(new HashMap<>(Map.of("procCode", "invoice", "procVer", "2.0.0")))).getMessage());
    }

    @Test
    void aClientRunIsQueuedForItsRobotOnceAtATime() {
        Map<String, Object> body = Map.of("procCode", "invoice", "procVer", "1.0.0");
        // The result is the new job's id; the job is pending for this robot alone, and its job
        // type is the user id as text.
        ISearchApiResultVO run = call("/app/ysq_rpamc/run", token, body);
        DynamicObject job = QueryServiceHelper.queryOne("ysq_rpa_job", "ysq_status,ysq_exec_robots_no,ysq_job_type",
                new QFilter[]{new QFilter("id", "=", run.getResult())});
        assertEquals("pending", job.getString("ysq_status"));
        assertEquals("-PC-001-", job.getString("ysq_exec_robots_no"));
        assertEquals(String.valueOf(user), job.getString("ysq_job_type"));
        // A second run of the same process and version while the first is pending throws.
        assertThrows(KDException.class, () -> call("/app/ysq_rpamc/run", token, body));
        assertEquals(BaseVO.ROBOTNONE, call("/app/ysq_rpamc/run", "bad-token", body).getMsg());
    }

    @Test
    void aJobTheRobotStartedItselfIsRecordedAsRunning() {
        version("invoice", "1.0.1", "release", "", false);
        // PC-002 is saved directly with token T2 and status free, so handSaveJob can find it and
        // mark it busy.
        save("ysq_rpa_agent", "ysq_agent_no", "PC-002", "ysq_agent_type", "robot", "ysq_comm_token", "T2",
                "ysq_agent_uncode", "U2", "ysq_data_status", "free", "org", org);
        // An empty proc_ver falls back to the process's current version 1.0.0, not the newer 1.0.1
        // version row.
        Map<String, Object> body = new HashMap<>(Map.of("job_no", "H1", "proc_code", "invoice", "proc_ver", "", "start_time", "2024-05-01 10:00:00"));
        assertEquals(0, call("/app/ysq_rpamc/handSaveJob", "T2", body).getCode());
        DynamicObject job = job("H1");
        assertEquals("running", job.getString("ysq_status"));
        assertEquals("1.0.0", job.getString("ysq_proc_ver"));
        assertEquals("-PC-002-", job.getString("ysq_curr_robot_no"));
        assertEquals("busy", QueryServiceHelper.queryOne("ysq_rpa_agent", "ysq_data_status",
                new QFilter[]{new QFilter("ysq_comm_token", "=", "T2")}).getString("ysq_data_status"));
        // The route raises an RPA_status_event whose payload carries rpa_status running.
        assertTrue(EventServiceHelper.events().stream().anyMatch(e -> e[0].equals("RPA_status_event") && e[1].contains("\"rpa_status\":\"running\"")));

        body.put("proc_code", "unknown");
        // An unknown process code returns 2000002.
        assertEquals(2000002, call("/app/ysq_rpamc/handSaveJob", "T2", body).getCode());
        assertEquals(BaseVO.ROBOTNONE, call("/app/ysq_rpamc/handSaveJob", "bad-token", body).getMsg());

        // With proc_ver absent rather than empty, the job still gets 1.0.0.
        body.remove("proc_ver");
        body.put("proc_code", "invoice");
        body.put("job_no", "H3");
        assertEquals(0, call("/app/ysq_rpamc/handSaveJob", "T2", body).getCode());
        assertEquals("1.0.0", job("H3").getString("ysq_proc_ver"));
    }

    @Test
    void aStandardRobotNeedsTheAppsLicenceToRecordAJob() {
        // The app centre maps invoice to a permit code; a standardRobot agent without that licence
        // gets 40024 and no job row is written.
        save("ysq_app_center", "ysq_proc_code", "invoice", "ysq_app_permit_code", "P-INV");
        save("ysq_rpa_agent", "ysq_agent_no", "STD-1", "ysq_agent_type", "standardRobot", "ysq_comm_token", "TS", "org", org);
        ISearchApiResultVO refused = call("/app/ysq_rpamc/handSaveJob", "TS",
                Map.of("job_no", "H2", "proc_code", "invoice", "proc_ver", "1.0.0", "start_time", "2024-05-01 10:00:00"));
        assertEquals(40024, refused.getCode());
        assertEquals("无可用许可，请联系您的管理员。", refused.getMsg());
        assertNull(job("H2"));
    }

    @Test
    void taskStatusIsReadByJobId() {
        DynamicObject job = save("ysq_rpa_job", "ysq_job_no", "J1", "ysq_status", "success", "ysq_proc_code", "invoice");
        // taskId is the job id as a string, and the answer map carries status and jobNo.
        Map<?, ?> status = (Map<?, ?>) call("/app/ysq_rpamc/getTaskStatus", null, Map.of("taskId", job.getPkValue().toString())).getResult();
        assertEquals("success", status.get("status"));
        assertEquals("J1", status.get("jobNo"));
        // A missing taskId throws on the route, and an id with no job throws the not-found message
        // from the service.
        assertEquals("taskId is none！", assertThrows(KDException.class, () -> call("/app/ysq_rpamc/getTaskStatus", null, Map.of())).getMessage());
        assertEquals("任务不存在！", assertThrows(KDException.class, () -> service.getTaskStatus(Map.of("taskId", "1"))).getMessage());
    }

    /**
     * Builds the addTask map from key and value pairs, so dispatch(a, 1, b, 2) puts a to 1 and b
     * to 2; kv must have an even length, or kv[i + 1] runs past the end.
     */
    private String dispatch(Object... kv) {
        Map<String, Object> info = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            info.put((String) kv[i], kv[i + 1]);
        }
        return service.addTask(info);
    }

    @Test
    void aDispatchGoesToAnyRobotOfTheOrgOnlyWhenValidAndFree() {
        // procPar must be JSON, a standard process is not found for dispatch, and a
        // performTerminal that matches no robot is refused.
        assertEquals("流程参数不是JSON格式", assertThrows(KDException.class,
                () -> dispatch("procCode", "invoice", "performTerminal", "deptall", "procPar", "month")).getMessage());
        process("std_app", "standard", org);
        assertEquals("流程不存在", assertThrows(KDException.class,
                () -> dispatch("procCode", "std_app", "performTerminal", "deptall")).getMessage());
        assertEquals("机器人不存在", assertThrows(KDException.class,
                () -> dispatch("procCode", "invoice", "performTerminal", "1")).getMessage());

        // deptall targets any robot of the org; a second identical dispatch while the first waits
        // throws.
        dispatch("procCode", "invoice", "performTerminal", "deptall");
        assertThrows(KDException.class, () -> dispatch("procCode", "invoice", "performTerminal", "deptall"));
        // PC-002, saved with ysq_is_manager yes, gets the job on its first free heartbeat, and the
        // job keeps -deptall- as its robot tag.
        save("ysq_rpa_agent", "ysq_agent_no", "PC-002", "ysq_agent_type", "robot", "ysq_comm_token", "T2",
                "ysq_is_manager", "yes", "org", org);
        JSONObject run = JSON.parseObject(JSON.toJSONString(call("/app/ysq_rpamc/robotHeart", "T2",
                Map.of("data_status", "free", "job_no", "")).getResult()));
        assertEquals("proc_run", run.getString("action"));
        assertEquals("-deptall-", job(run.getString("job_no")).getString("ysq_exec_robots_no"));
    }

    @Test
    void aDispatchOfAnOlderVersionCarriesThatVersionsDescriptionAndStudio() {
        save("ysq_rpa_process_ver", "ysq_proc_code", "invoice", "ysq_proc_ver", "0.9.0", "ysq_work_status", "release",
                "ysq_proc_desc", "旧版", "ysq_studio_ver", "2023.1", "org", org);
        // Dispatching 0.9.0 copies that version's description and studio version onto the job.
        dispatch("procCode", "invoice", "procVer", "0.9.0", "performTerminal", "deptall");
        DynamicObject job = QueryServiceHelper.queryOne("ysq_rpa_job", "ysq_proc_ver,ysq_proc_ver_desc,ysq_studio_ver", null);
        assertEquals("0.9.0", job.getString("ysq_proc_ver"));
        assertEquals("旧版", job.getString("ysq_proc_ver_desc"));
        assertEquals("2023.1", job.getString("ysq_studio_ver"));
    }

    @Test
    void dispatchableProcessesAndTheirRobots() {
        version("invoice", "1.1.0", "release", "", false);
        process("draft_only", "common", org);
        version("draft_only", "0.1.0", "draft", "", false);
        // Only invoice is listed, at its latest released version 1.1.0 and with the org name;
        // draft_only has only a draft, and a user with no org gets an empty list.
        List<Map<String, Object>> procs = service.getProcessList(new HashMap<>(Map.of("userId", user)));
        assertEquals(1, procs.size());
        assertEquals("1.1.0", procs.get(0).get("procVer"));
        assertEquals("财务部", procs.get(0).get("curOrgName"));
        long loner = Host.addUser("lisi", "李四", null);
        assertTrue(service.getProcessList(new HashMap<>(Map.of("userId", loner))).isEmpty());

        // A robot in a child org is listed, while a robot in the root org and an assistant are
        // not; agentAlias 应付 keeps only PC-002, whose alias contains it.
        long team = Host.addOrg("010101", "应付组", org);
        save("ysq_rpa_agent", "ysq_agent_no", "PC-002", "ysq_agent_alias", "应付1号", "ysq_agent_type", "robot", "org", team);
        save("ysq_rpa_agent", "ysq_agent_no", "PC-003", "ysq_agent_type", "robot", "org", rootOrg);
        save("ysq_rpa_agent", "ysq_agent_no", "AS-001", "ysq_agent_type", "assistant", "org", org);
        Map<String, Object> query = new HashMap<>(Map.of("processId", process.getLong("id")));
        assertEquals(List.of("PC-001", "PC-002"), robotsOf(query));
        query.put("agentAlias", "应付");
        assertEquals(List.of("PC-002"), robotsOf(query));
    }

    private List<String> robotsOf(Map<String, Object> query) {
        try {
            // getRobotList throws a checked ReflectiveOperationException, which is rethrown
            // unchecked; the numbers are sorted so the comparison ignores return order.
            return service.getRobotList(query).stream().map(m -> (String) m.get("agentNo")).sorted().toList();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
