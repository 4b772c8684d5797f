/*
 * Drives job status changes from their entry point to the saved ysq_rpa_job row. A change is
 * either offered to JobStatusCacheOffer or put straight into JobStatusCache. flush then runs the
 * cache task and the change task, and the test reloads the row to see what was written. The tests
 * cover a confirmation that starts a job on a robot, a cancel of a pending job that also empties
 * the queue, and transition rules that refuse some changes and let others through.
 */
package ysq.rpac.rpamc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCacheOffer;
import ysq.rpac.rpamc.common.status.job.model.JobStatusFullInfoVO;
import ysq.rpac.rpamc.common.task.JobStatusCacheTask;
import ysq.rpac.rpamc.common.task.JobStatusChangeTask;

/** A status change travels from its offer through Redis to the job row JobStatusChangeTask writes. */
class JobStatusFlowTest extends HostTestBase {

    /**
     * The job time is set one minute in the past so that the pending time written when the job
     * starts running is known to be about 60 seconds.
     */
    private DynamicObject job(String jobNo, RpaJobStatusEnums status) {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_job");
        job.set("ysq_job_no", jobNo);
        job.set("ysq_status", status.getCode());
        job.set("ysq_proc_name", "发票");
        job.set("ysq_proc_ver", "1.0.0");
        job.set("ysq_job_time", new Date(System.currentTimeMillis() - 60_000));
        SaveServiceHelper.save(new DynamicObject[]{job});
        return job;
    }

    private DynamicObject reload(DynamicObject job) {
        return BusinessDataServiceHelper.loadSingle(job.getPkValue(), "ysq_rpa_job");
    }

    /**
     * Runs JobStatusCacheTask before JobStatusChangeTask; every test calls this before reloading a
     * row, so the row reflects all changes made so far.
     */
    private void flush() {
        new JobStatusCacheTask().doTask();
        new JobStatusChangeTask().doTask();
    }

    @Test
    void aConfirmedJobBecomesRunningOnItsRobot() {
        DynamicObject job = job("J1", RpaJobStatusEnums.PENDING);
        // Offers a start for the job with its id, number, robot number and robot name, its job
        // time, and now as the start time.
        JobStatusCacheOffer.getInstance().addDatas(job.getLong("id"), "J1", "-PC-001-", "财务1号",
                job.getDate("ysq_job_time"), new Date());
        flush();
        DynamicObject row = reload(job);
        assertEquals(RpaJobStatusEnums.RUNNING.getCode(), row.getString("ysq_status"));
        assertEquals("-PC-001-", row.getString("ysq_curr_robot_no"));
        assertEquals("财务1号", row.getString("ysq_curr_robot_name"));
        // The job time was 60 000 ms before the start, so the pending time is about 60 seconds;
        // the check asks for at least 59 to leave a second of slack. The process name saved
        // earlier must survive the update.
        assertTrue(row.getLong("ysq_pending_time") >= 59);
        assertEquals("发票", row.getString("ysq_proc_name"));
        // Some event recorded during the flush must carry rpa_status running in its second
        // element.
        assertTrue(EventServiceHelper.events().stream().anyMatch(e -> e[1].contains("\"rpa_status\":\"running\"")));
    }

    @Test
    void aPendingCancelIsRefusedTwiceAndTakesTheJobOffTheQueue() {
        DynamicObject job = job("J2", RpaJobStatusEnums.PENDING);
        // The job is also queued for PC-001 in this org, so the last assertion can show that the
        // cancel took it off the queue.
        RpaJobVO vo = new RpaJobVO().fromDynamicObject(job);
        vo.setExecRobotsNo("-PC-001-");
        vo.setOrgId(org);
        JobQueueProducer.getInstance().addJob(vo, "");
        JobStatusCache cache = JobStatusCache.getInstance();
        // The first cancel is accepted. While it is still held, the check with PENDING returns
        // true and a second cancel throws. After the flush the row is cancelled, the check turns
        // false, and PC-001 pops nothing.
        cache.handChacheStatus(job.getLong("id"), "J2", RpaJobStatusEnums.CANCELLED.getCode(), "test");
        assertTrue(cache.handChacheStatusCheck(job.getLong("id"), "J2", RpaJobStatusEnums.PENDING.getCode(), "test"));
        assertThrows(RuntimeException.class, () -> cache.handChacheStatus(job.getLong("id"), "J2", RpaJobStatusEnums.CANCELLED.getCode(), "test"));
        flush();
        assertEquals(RpaJobStatusEnums.CANCELLED.getCode(), reload(job).getString("ysq_status"));
        assertFalse(cache.handChacheStatusCheck(job.getLong("id"), "J2", RpaJobStatusEnums.PENDING.getCode(), "test"));
        assertEquals(null, JobQueueProducer.getInstance().popJob("-PC-001-", org, true, "robot"));
    }

    /**
     * Puts a full status record, with its operation type and now as the modify time, straight into
     * the cache and flushes at once, so each change is written before the next one is made.
     */
    private void put(DynamicObject job, RpaJobStatusEnums status, String operType) {
        JobStatusFullInfoVO vo = new JobStatusFullInfoVO();
        vo.setId(job.getLong("id"));
        vo.setJobNo(job.getString("ysq_job_no"));
        vo.setStatus(status.getCode());
        vo.setOperType(operType);
        vo.setModifyTime(new Date());
        JobStatusCache.getInstance().putCache(vo);
        flush();
    }

    @Test
    void transitionRulesHold() {
        DynamicObject done = job("J3", RpaJobStatusEnums.SUCCESS);
        // A job already in SUCCESS keeps that status when a hand-made FAILED arrives.
        put(done, RpaJobStatusEnums.FAILED, "hand");
        assertEquals(RpaJobStatusEnums.SUCCESS.getCode(), reload(done).getString("ysq_status"));

        DynamicObject running = job("J4", RpaJobStatusEnums.RUNNING);
        // A RUNNING job refuses a hand-made cancel but accepts a hand-made stop, and the stopping
        // job can then be read back by returnJobStopping under its number.
        put(running, RpaJobStatusEnums.CANCELLED, "hand");
        assertEquals(RpaJobStatusEnums.RUNNING.getCode(), reload(running).getString("ysq_status"));
        put(running, RpaJobStatusEnums.STOPPING, "hand");
        assertEquals(RpaJobStatusEnums.STOPPING.getCode(), reload(running).getString("ysq_status"));
        assertEquals("J4", JobQueueProducer.getInstance().returnJobStopping("J4").getJobNo());

        DynamicObject byClient = job("J5", RpaJobStatusEnums.RUNNING);
        // A FAILED reported by the client is not overwritten by a later hand-made SUCCESS, so the
        // row stays FAILED.
        put(byClient, RpaJobStatusEnums.FAILED, "client");
        put(byClient, RpaJobStatusEnums.SUCCESS, "hand");
        assertEquals(RpaJobStatusEnums.FAILED.getCode(), reload(byClient).getString("ysq_status"));
    }
}
