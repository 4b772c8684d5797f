/*
 * Tests the scheduler task that turns a due schedule into robot jobs. @BeforeEach saves a process
 * head at 1.0.1 and two version rows, keeping the 1.0.1 row in `ver`. `schedule(String, Date)`
 * saves an enabled schedule asking for two jobs of the latest version, and
 * `schedule(DynamicObject)` registers its host job and plan and returns the job id. Each test then
 * runs that job through Host.runScheduleJob. Results are checked through `jobsOf`, the robot
 * queue, the reloaded schedule row and the host's enabled jobs.
 */
package ysq.rpac.rpamc.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.utils.ScheduleUtils;

/** The scheduler runs RpaJobTask for a schedule: its jobs are made and queued, once at a time. */
class RpaJobTaskTest extends HostTestBase {
    /**
     * The 1.0.1 version row; jobs made for a "latest" schedule are expected to reference its id.
     */
    private DynamicObject ver;

    @BeforeEach
    void process() {
        save("ysq_rpa_process", "ysq_proc_code", "invoice", "ysq_proc_name", "发票", "ysq_proc_ver", "1.0.1",
                "ysq_proc_type", "common", "ysq_proc_desc", "二版", "ysq_studio_ver", "2023.2", "org", org);
        save("ysq_rpa_process_ver", "ysq_proc_code", "invoice", "ysq_proc_ver", "1.0.0", "ysq_proc_desc", "首版",
                "ysq_studio_ver", "2023.1", "org", org);
        // Unlike the 1.0.0 row, this row sets no description or studio version.
        ver = save("ysq_rpa_process_ver", "ysq_proc_code", "invoice", "ysq_proc_ver", "1.0.1", "org", org);
    }

    /** A schedule with its host job and plan, as the schedule form saves it; returns the host job id. */
    private String schedule(DynamicObject sch) {
        // The schedule must already be saved because its id is passed in. The returned ids are
        // written back and saved, with the job id first and the plan id second.
        String[] ids = ScheduleUtils.addTaskJob(sch.getLong("id"), null, null, "0 0 8 * * ?", sch.getString("ysq_sch_name"));
        sch.set("ysq_kd_jobid", Long.valueOf(ids[0]));
        sch.set("ysq_kd_planid", Long.valueOf(ids[1]));
        SaveServiceHelper.save(new DynamicObject[]{sch});
        return ids[0];
    }

    private DynamicObject schedule(String type, Date end) {
        // ysq_sch_job_nums of 2 is why one run is expected to make exactly two jobs.
        return save("ysq_process_schedule", "ysq_sch_name", "每日发票", "ysq_status", "yes", "ysq_proc_code", "invoice",
                "ysq_proc_ver", "latest", "ysq_sch_job_nums", 2, "ysq_exec_robots_no_tag", "-PC-001-", "ysq_priority", "middle",
                "ysq_schedule_expre", "0 0 8 * * ?", "ysq_sch_type", type, "ysq_end_time", end, "org", org);
    }

    private DynamicObject[] jobsOf(DynamicObject sch) {
        // Loads only the jobs whose schedule reference is this schedule's id.
        return BusinessDataServiceHelper.load("ysq_rpa_job", "id,ysq_status,ysq_proc_ver,ysq_proc_fid,ysq_job_type",
                new QFilter[]{new QFilter("ysq_sch_fid", "=", sch.getLong("id"))});
    }

    @Test
    void aRunMakesTheSchedulesJobsOnceAndSetsItsNextTime() {
        DynamicObject sch = schedule("manager", null);
        String job = schedule(sch);
        // The first run makes two pending plan jobs on 1.0.1, resolved from "latest", and queues
        // both under the robot tag.
        Host.runScheduleJob(job);
        DynamicObject[] jobs = jobsOf(sch);
        assertEquals(2, jobs.length);
        assertEquals("pending", jobs[0].getString("ysq_status"));
        assertEquals("1.0.1", jobs[0].getString("ysq_proc_ver"));
        assertEquals(ver.getLong("id"), jobs[0].getLong("ysq_proc_fid"));
        assertEquals("plan", jobs[0].getString("ysq_job_type"));
        JobQueueProducer queue = JobQueueProducer.getInstance();
        assertNotNull(queue.popJob("-PC-001-", org, true, "robot"));
        assertNotNull(queue.popJob("-PC-001-", org, true, "robot"));

        // A second run adds no jobs and queues nothing, so the third pop returns null.
        Host.runScheduleJob(job);
        assertEquals(2, jobsOf(sch).length);
        assertNull(queue.popJob("-PC-001-", org, true, "robot"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(sch.getPkValue(), "ysq_process_schedule");
        // The run must store a next execution time after now without overwriting the schedule's
        // other fields, such as its name.
        assertTrue(saved.getDate("ysq_next_exe_time").after(new Date()));
        assertEquals("每日发票", saved.getString("ysq_sch_name"));
    }

    @Test
    void aScheduleOfAnOlderVersionGivesItsJobsThatVersionsDescriptionAndStudio() {
        DynamicObject sch = schedule("manager", null);
        // The version is changed before schedule(sch) saves the row, so the stored schedule pins
        // 1.0.0 and its job copies that row's description and studio.
        sch.set("ysq_proc_ver", "1.0.0");
        Host.runScheduleJob(schedule(sch));
        DynamicObject job = QueryServiceHelper.query("ysq_rpa_job", "ysq_proc_ver_desc,ysq_studio_ver", null).get(0);
        assertEquals("首版", job.getString("ysq_proc_ver_desc"));
        assertEquals("2023.1", job.getString("ysq_studio_ver"));
    }

    @Test
    void aScheduleIsSwitchedOffOnceItsEndHasPassed() {
        // The end time lies one minute in the past, so the run makes no job, sets the status to no
        // and leaves no enabled host job.
        DynamicObject sch = schedule("manager", new Date(System.currentTimeMillis() - 60_000));
        Host.runScheduleJob(schedule(sch));
        assertEquals(0, jobsOf(sch).length);
        assertEquals("no", BusinessDataServiceHelper.loadSingle(sch.getPkValue(), "ysq_process_schedule").getString("ysq_status"));
        assertTrue(Host.enabledScheduleJobs().isEmpty());
    }

    @Test
    void aStandardAppScheduleMakesNoJobWithoutALicence() {
        // An app with a permit code and a licence row at status 1 make the schedule a licensed
        // standard one.
        save("ysq_app_center", "ysq_proc_code", "invoice", "ysq_app_permit_code", "P-INV");
        save("ysq_app_mine", "ysq_proc_code", "invoice", "ysq_lic_status", "1");
        DynamicObject sch = schedule("standard", null);
        Host.runScheduleJob(schedule(sch));
        // Without a granted licence the run makes no job and rewrites the licence status to 0,
        // while the host job stays enabled.
        assertEquals(0, jobsOf(sch).length);
        assertEquals("0", QueryServiceHelper.queryOne("ysq_app_mine", "ysq_lic_status", null).getString("ysq_lic_status"));
        assertEquals(1, Host.enabledScheduleJobs().size());
    }
}
