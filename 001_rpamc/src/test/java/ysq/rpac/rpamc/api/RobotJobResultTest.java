/*
 * Checks the robot job-result API and the task that applies its result. A robot, known by its
 * commtoken, reports a result for a job number, and the stored job row is read back only after
 * JobStatusChangeTask.doTask has run. So the first test depends on the order: report, run the
 * task, then load the row. Refusals are recognised by code 1, or by the end-time error message.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.task.JobStatusChangeTask;

/** A robot's job result moves the job to its final status once the status task runs. */
class RobotJobResultTest extends HostTestBase {

    /**
     * Posts the body with the robot's token in the commtoken header. A returned code of 0 means
     * the report was accepted and 1 means it was refused.
     */
    private ISearchApiResultVO report(String token, Map<String, Object> body) {
        return (ISearchApiResultVO) Host.callApi("/app/ysq_rpamc/jobresult", Map.of("commtoken", token), body, null);
    }

    @Test
    void aReportedResultBecomesTheJobsFinalStatus() {
        String token = robot("PC-001", "财务1号");
        // The job is stored as running so that the reported result has something to replace.
        DynamicObject job = save("ysq_rpa_job", "ysq_job_no", "J1", "ysq_status", "running", "ysq_proc_name", "发票",
                "ysq_start_time", new java.util.Date());
        Map<String, Object> body = new HashMap<>(Map.of("job_no", "J1", "result", "success", "result_desc", "ok",
                "proc_start_time", "2024-05-01 10:00:00", "proc_end_time", "2024-05-01 10:05:00"));
        assertEquals(0, report(token, body).getCode());
        // The row is loaded only after this task runs, so the assertions check the result as the
        // task applied it.
        new JobStatusChangeTask().doTask();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(job.getPkValue(), "ysq_rpa_job");
        assertEquals("success", row.getString("ysq_status"));
        assertEquals("ok", row.getString("ysq_description"));
        // The job records that its result came from the client, and it records the robot number
        // wrapped in dashes.
        assertEquals("client", row.getString("ysq_result_change_type"));
        assertEquals("-PC-001-", row.getString("ysq_curr_robot_no"));
    }

    @Test
    void badReportsAreRefused() {
        String token = robot("PC-001", "财务1号");
        // The value "done" is not an accepted result, so the report is refused.
        Map<String, Object> body = new HashMap<>(Map.of("job_no", "J9", "result", "done"));
        assertEquals(1, report(token, body).getCode());
        body.put("result", "success");
        // A valid result is still refused here, because no row holds job J9 and the body carries
        // no process times.
        assertEquals(1, report(token, body).getCode());
        assertEquals(1, report("bad-token", body).getCode());
        // The test shows that an end time not in "yyyy-MM-dd HH:mm:ss" form is refused with the
        // end-time error message.
        body.put("proc_end_time", "12/12/2026 9am");
        assertEquals(BaseVO.RPA_JOB_RUN_ENDTIME_ERR, report(token, body).getMsg());
    }
}
