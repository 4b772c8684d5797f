/*
 * Drives jobs through the robot API as a client would. It sends heartbeats with the robot's token
 * and reads the action each one returns, then posts job results with report. It reads statuses
 * back from the job list through shown. Each test starts from the same robot and from a released
 * process version that has an uploaded package attachment. The test then checks what the list, the
 * dispatch service and the published events show for the job.
 */
package ysq.rpac.rpamc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import ysq.rpac.rpamc.api.oapi.RpaService;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.ScheduleUtils;

/**
 * The whole robot cycle on real values: a job made by a schedule run, an outside dispatch or an
 * assistant is handed to a free robot, confirmed by its next busy heartbeat, finished by its
 * result, and the job list shows each status. The list applies the queued status changes after it
 * has read its rows, so a change shows from its next load.
 */
class RobotCycleTest extends HostTestBase {
    /**
     * The robot's comm token, sent as "commtoken" on every robot call.
     */
    private String token;
    /**
     * Holds only the id of the robot's agent row; the dispatch test uses it as the target
     * terminal.
     */
    private DynamicObject robotRow;

    /**
     * The process, its released version and the version's attachment let a heartbeat hand out a
     * job whose file URL ends in "invoice.ipkg".
     */
    @BeforeEach
    void processWithAPackage() {
        token = robot("PC-001", "财务1号");
        // Finds the agent row of the robot that robot(...) made by looking up its token.
        robotRow = kd.bos.servicehelper.QueryServiceHelper.queryOne("ysq_rpa_agent", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("ysq_comm_token", "=", token)});
        save("ysq_rpa_process", "ysq_proc_code", "invoice", "ysq_proc_name", "发票", "ysq_proc_ver", "1.0.0",
                "ysq_proc_type", "common", "ysq_work_status", "release", "org", org);
        DynamicObject ver = save("ysq_rpa_process_ver", "ysq_proc_code", "invoice", "ysq_proc_name", "发票",
                "ysq_proc_ver", "1.0.0", "ysq_work_status", "release", "ysq_proc_file", "/doc/ipkg/invoice.ipkg", "org", org);
        // The attachment's url is what the heartbeat later returns as fileUrl.
        AttachmentServiceHelper.upload("ysq_rpa_process_ver", ver.getLong("id"), "attachmentpanel",
                List.of(Map.of("name", "invoice.ipkg", "url", "/files/invoice.ipkg", "size", 10)));
    }

    /**
     * Sends one heartbeat with a status ("free" or "busy") and the job number it holds. It fails
     * unless the code is 0 and returns the result as JSON, with "action" and, for a handed-out
     * job, "job_no", "fileUrl" and "parameter".
     */
    private JSONObject heart(String status, String jobNo) {
        ISearchApiResultVO r = (ISearchApiResultVO) Host.callApi("/app/ysq_rpamc/robotHeart", Map.of("commtoken", token),
                Map.of("data_status", status, "job_no", jobNo), null);
        assertEquals(0, r.getCode());
        return (JSONObject) JSON.toJSON(r.getResult());
    }

    /**
     * Posts a job result with fixed start and end times.
     */
    private void report(String jobNo, String result, String exceName) {
        // The map is copied into a HashMap because Map.of is immutable and the exception fields
        // are added after.
        Map<String, Object> body = new HashMap<>(Map.of("job_no", jobNo, "result", result, "result_desc", result,
                "proc_start_time", "2024-05-01 10:00:00", "proc_end_time", "2024-05-01 10:05:00"));
        // Exception fields are sent only for a failure, so a success or stop carries neither.
        if (exceName != null) {
            body.put("exce_name", exceName);
            body.put("exce_desc", "at invoice.main");
        }
        assertEquals(0, ((ISearchApiResultVO) Host.callApi("/app/ysq_rpamc/jobresult", Map.of("commtoken", token), body, null)).getCode());
    }

    /** Loads the list again and returns the shown cells of the job. */
    private Map<String, Object> shown(ListView list, String jobNo) {
        list.refresh();
        // Fails the test with NoSuchElementException when the job is not on the list.
        return list.getCells().stream().filter(c -> jobNo.equals(c.get("ysq_job_no"))).findFirst().orElseThrow();
    }

    @Test
    void aScheduledJobRunsOnAFreeRobotAndEndsInTheJobList() {
        // The parameter is stored base64-encoded on the schedule, and the heartbeat must return
        // exactly that string.
        String params = IsearchFileUtils.paramsBase64("[{\"Name\":\"month\",\"Type\":\"string\",\"Value\":\"2024-01\"}]");
        DynamicObject sch = save("ysq_process_schedule", "ysq_sch_name", "每日发票", "ysq_status", "yes", "ysq_proc_code", "invoice",
                "ysq_proc_ver", "latest", "ysq_sch_job_nums", 1, "ysq_exec_robots_no_tag", "-PC-001-", "ysq_priority", "middle",
                "ysq_schedule_expre", "0 0 8 * * ?", "ysq_sch_param_tag", params, "org", org);
        // Registers the schedule's task job and runs its first returned job once, which creates
        // the pending job a free heartbeat then picks up.
        Host.runScheduleJob(ScheduleUtils.addTaskJob(sch.getLong("id"), null, null, "0 0 8 * * ?", "每日发票")[0]);

        JSONObject run = heart("free", "");
        assertEquals("proc_run", run.getString("action"));
        assertTrue(run.getString("fileUrl").endsWith("invoice.ipkg"));
        assertEquals(params, run.getString("parameter"));
        String jobNo = run.getString("job_no");
        ListView list = Host.openList("ysq_rpa_job", new HashMap<>());
        assertEquals("pending", shown(list, jobNo).get("ysq_status"));

        assertEquals("nothing", heart("busy", jobNo).getString("action"));
        // The first reload applies the queued "running" change after reading its rows; only the
        // second one shows it.
        shown(list, jobNo);
        Map<String, Object> running = shown(list, jobNo);
        assertEquals("running", running.get("ysq_status"));
        assertEquals("财务1号", running.get("ysq_curr_robot_name"));
        // A job made by a schedule run shows job type "plan".
        assertEquals("plan", running.get("ysq_job_type"));

        report(jobNo, "success", null);
        // Same two loads as above: the first applies the queued "success", the second shows it.
        shown(list, jobNo);
        assertEquals("success", shown(list, jobNo).get("ysq_status"));
        // The finished job raised an event whose second field carries the JSON status pair.
        assertTrue(EventServiceHelper.events().stream().anyMatch(e -> e[1].contains("\"rpa_status\":\"success\"")));
        // A free heartbeat after the result gets "nothing", so the finished job is not handed out
        // again.
        assertEquals("nothing", heart("free", jobNo).getString("action"));
    }

    @Test
    void aDispatchedJobThatFailsIsPolledAndRunAgainFromTheList() {
        RpaService service = Host.service(RpaService.class);
        // The task is aimed at this robot by its agent row id, and procPar is a JSON object rather
        // than the schedule's array.
        String taskId = service.addTask(new HashMap<>(Map.of("procCode", "invoice", "performTerminal", robotRow.getString("id"),
                "procPar", "{\"month\":\"2024-02\"}")));
        JSONObject run = heart("free", "");
        assertEquals("proc_run", run.getString("action"));
        assertTrue(run.getString("fileUrl").endsWith("invoice.ipkg"));
        assertEquals(IsearchFileUtils.paramsBase64("{\"month\":\"2024-02\"}"), run.getString("parameter"));
        String jobNo = run.getString("job_no");
        heart("busy", jobNo);
        report(jobNo, "failed", "InvoiceError");
        ListView list = Host.openList("ysq_rpa_job", new HashMap<>());
        assertEquals("failed", shown(list, jobNo).get("ysq_status"));
        // The dispatch service reads the same job and reports the exception name sent with the
        // failed result.
        Map<String, Object> status = service.getTaskStatus(Map.of("taskId", taskId));
        assertEquals("failed", status.get("status"));
        assertEquals("InvoiceError", status.get("exceptionName"));

        // The task id from addTask is used as the job's row id on the list, and restarting it
        // queues a new job.
        list.select(Long.valueOf(taskId)).itemClick("ysq_btn_restart");
        JSONObject again = heart("free", "");
        assertEquals("proc_run", again.getString("action"));
        // The restart makes a job with a new number but the same parameter.
        assertNotEquals(jobNo, again.getString("job_no"));
        assertEquals(run.getString("parameter"), again.getString("parameter"));
        assertEquals("pending", shown(list, again.getString("job_no")).get("ysq_status"));
    }

    @Test
    void aJobStartedByTheClientIsStoppedFromTheList() {
        ISearchApiResultVO started = (ISearchApiResultVO) Host.callApi("/app/ysq_rpamc/run", Map.of("commtoken", token),
                Map.of("procCode", "invoice", "procVer", "1.0.0"), null);
        // The client start returns the new job's id, which selects its row on the list.
        long jobId = (Long) started.getResult();
        String jobNo = heart("free", "").getString("job_no");
        heart("busy", jobNo);
        ListView list = Host.openList("ysq_rpa_job", new HashMap<>());
        Map<String, Object> running = shown(list, jobNo);
        assertEquals("running", running.get("ysq_status"));
        // For a job the client started, the job type column shows the signed-in user's name
        // instead of "plan".
        assertEquals("张三", running.get("ysq_job_type"));

        list.select(jobId).itemClick("ysq_btn_stop");
        // Stopping asks for confirmation first; only after Yes does the next busy heartbeat carry
        // "proc_stop" for the same job.
        list.answerConfirm(MessageBoxResult.Yes);
        JSONObject stop = heart("busy", jobNo);
        assertEquals("proc_stop", stop.getString("action"));
        assertEquals(jobNo, stop.getString("job_no"));
        report(jobNo, "stopped", null);
        shown(list, jobNo);
        assertEquals("stopped", shown(list, jobNo).get("ysq_status"));
    }
}
