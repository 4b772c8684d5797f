/*
 * Tests the schedule list's toolbar actions: run now, enable and disable, delete, show jobs, and
 * the common and app browse modes. `process` saves a process head at 1.0.1 plus version rows 1.0.0
 * and 1.0.1 for code P_INV. `schedule` saves a schedule row, registers its scheduler job and plan,
 * and writes their ids back to the row. The tests open the list, optionally with parameters such
 * as isAppOpen, select rows, click items and answer confirms. They then check the list's messages,
 * the ysq_rpa_job rows, the job queue and the host's enabled scheduler jobs. Helpers such as save,
 * robot, org and user come from HostTestBase.
 */
package ysq.rpac.rpamc.plugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.utils.ScheduleUtils;

/** The schedule list: run now, enable and disable, delete, its jobs, browse. */
class ScheduleListTest extends HostTestBase {

    /**
     * The head holds the newest version, 1.0.1, which a "latest" schedule is expected to resolve
     * to. Each version row carries its own description and studio version, which jobs are expected
     * to copy.
     */
    private void process() {
        save("ysq_rpa_process", "ysq_proc_code", "P_INV", "ysq_proc_name", "发票", "ysq_proc_ver", "1.0.1", "ysq_proc_type", "common",
                "org", org, "ysq_proc_desc", "新版", "ysq_studio_ver", "2023.3");
        save("ysq_rpa_process_ver", "ysq_proc_code", "P_INV", "ysq_proc_name", "发票", "ysq_proc_ver", "1.0.0", "org", org,
                "ysq_proc_desc", "旧版", "ysq_studio_ver", "2023.1");
        save("ysq_rpa_process_ver", "ysq_proc_code", "P_INV", "ysq_proc_name", "发票", "ysq_proc_ver", "1.0.1", "org", org,
                "ysq_proc_desc", "新版", "ysq_studio_ver", "2023.3");
    }

    /**
     * A schedule row with its scheduler job and plan, as the bill (type common) or a licensed
     * RpaService.addSch (type standard, which the refusing licence never lets through) leaves it.
     */
    private long schedule(String name, String type, String ver, String status) {
        // The robot tag is stored with surrounding dashes, and the same tagged string is later
        // used to pop the queue.
        DynamicObject s = save("ysq_process_schedule", "ysq_sch_name", name, "ysq_proc_code", "P_INV", "ysq_proc_name", "发票",
                "ysq_proc_ver", ver, "ysq_sch_type", type, "ysq_status", status, "org", org, "ysq_exec_robots_no_tag", "-PC-001-",
                "ysq_priority", "middle", "ysq_schedule_expre", "0 0/30 * * * ?");
        // addTaskJob needs the saved schedule's id. It returns the scheduler job id first and the
        // plan id second, as the two set calls below use them.
        String[] ids = ScheduleUtils.addTaskJob(s.getLong("id"), null, null, "0 0/30 * * * ?", name);
        s.set("ysq_kd_jobid", Long.valueOf(ids[0]));
        s.set("ysq_kd_planid", Long.valueOf(ids[1]));
        // A second save is needed because the ids only exist after the row was first saved.
        SaveServiceHelper.save(new DynamicObject[]{s});
        // A "no" row also gets its plan disabled, so the host's enabled jobs match the row's
        // status. For example, one "yes" and one "no" schedule leave exactly one enabled job.
        if ("no".equals(status)) {
            new kd.bos.schedule.api.ScheduleManager().disableSchedule(ids[1]);
        }
        return s.getLong("id");
    }

    private ListView list(Map<String, Object> params) {
        return Host.openList("ysq_process_schedule", params);
    }

    private String lastMessage(ListView list) {
        List<String> m = list.getMessages();
        // Returns null when there are no messages, so comparing it with an expected message fails
        // as an assertion instead of throwing.
        return m.isEmpty() ? null : m.get(m.size() - 1);
    }

    /**
     * A null filter reads every job row, so the tests rely on starting without any job rows.
     */
    private DynamicObjectCollection jobs() {
        return QueryServiceHelper.query("ysq_rpa_job", "ysq_job_no,ysq_status,ysq_sch_fid,ysq_priority,ysq_job_type,ysq_produce_type,"
                + "ysq_proc_ver,ysq_proc_ver_desc,ysq_studio_ver", null);
    }

    @Test
    void runNowMakesOnePendingJobForTheSchedulesRobot() {
        process();
        robot("PC-001", "财务1号");
        long id = schedule("发票旧版", "common", "1.0.0", "yes");
        ListView list = list(null);
        // The first confirm is answered No and must create no job. The same item is then clicked
        // again, because a new confirm is needed before Yes can be answered.
        list.select(id).itemClick("ysq_baritemap");
        assertEquals("确定立即产生一条流程任务吗？", list.getConfirms().get(0).getMessage());
        list.answerConfirm(MessageBoxResult.No);
        assertTrue(jobs().isEmpty());
        list.itemClick("ysq_baritemap");
        list.answerConfirm(MessageBoxResult.Yes);

        DynamicObjectCollection jobs = jobs();
        assertEquals(1, jobs.size());
        DynamicObject job = jobs.get(0);
        assertEquals("pending", job.getString("ysq_status"));
        assertEquals(id, job.getLong("ysq_sch_fid"));
        // A run-now job is expected at priority higher even though the schedule says middle, with
        // the current user's id as its job type.
        assertEquals("higher", job.getString("ysq_priority"));
        assertEquals(String.valueOf(user), job.getString("ysq_job_type"));
        assertEquals("manual_run", job.getString("ysq_produce_type"));
        assertEquals("1.0.0", job.getString("ysq_proc_ver"));
        assertEquals("旧版", job.getString("ysq_proc_ver_desc"));
        assertEquals("2023.1", job.getString("ysq_studio_ver"));
        // The job must also be queued under the schedule's robot tag and org, so popping that
        // queue returns the same job number.
        assertEquals(job.getString("ysq_job_no"), JobQueueProducer.getInstance().popJob("-PC-001-", org, true, "robot").getJobNo());

        // A "latest" schedule resolves to the head's version, so its job, the second row, carries
        // 1.0.1.
        long latest = schedule("发票最新", "common", "latest", "yes");
        list.select(latest).itemClick("ysq_baritemap");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("1.0.1", jobs().get(1).getString("ysq_proc_ver"));
    }

    @Test
    void runNowIsRefusedWithoutOneRunnableSchedule() {
        process();
        // No version row exists for 0.9, so running A is refused with a message that names the
        // schedule.
        long a = schedule("A", "common", "0.9", "yes");
        long b = schedule("B", "common", "latest", "yes");
        ListView list = list(null);
        list.itemClick("ysq_baritemap");
        assertEquals("请选择需要执行的调度。", lastMessage(list));
        list.select(a, b).itemClick("ysq_baritemap");
        assertEquals("一次只能执行一个调度。", lastMessage(list));
        list.select(a).itemClick("ysq_baritemap");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("调度：A 对应的流程版本不存在，不能立即运行。", lastMessage(list));

        // A standard-app schedule runs only with its app licence, which is always refused here.
        save("ysq_app_center", "ysq_proc_code", "P_INV", "ysq_app_permit_code", "STD01");
        // App mode hides the run-now button, so the runnow operation is invoked directly. A
        // standard schedule whose app has a permit code is then refused for its licence and makes
        // no job.
        long std = schedule("C", "standard", "latest", "yes");
        ListView app = list(Map.of("isAppOpen", "true"));
        app.select(std).invokeOperation("runnow");
        assertEquals("应用许可已过期，请联系管理员。", lastMessage(app));
        assertTrue(jobs().isEmpty());
    }

    @Test
    void disableAndEnableSwitchTheSchedulerJobs() {
        process();
        long a = schedule("A", "common", "latest", "yes");
        long b = schedule("B", "common", "latest", "yes");
        ListView list = list(null);
        // Disabling both rows sets both statuses to no and leaves no enabled scheduler job.
        // queryOne with no filter reads a sch_job row, which must be disabled.
        list.select(a, b).itemClick("tbldisable");
        assertEquals(List.of("no", "no"), List.of(list.getCells().get(0).get("ysq_status"), list.getCells().get(1).get("ysq_status")));
        assertTrue(Host.enabledScheduleJobs().isEmpty());
        assertFalse(QueryServiceHelper.queryOne("sch_job", "enable", null).getBoolean("enable"));

        // The selection from the disable step is still in force, so both schedules are enabled
        // again without any message.
        list.itemClick("tblenable");
        assertEquals(2, Host.enabledScheduleJobs().size());
        assertEquals(2, QueryServiceHelper.query("ysq_process_schedule", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("ysq_status", "=", "yes")}).size());
        assertTrue(list.getMessages().isEmpty());
    }

    @Test
    void enableAndDisableAreRefusedForMixedOrUnchangedSchedules() {
        process();
        long on = schedule("A", "common", "latest", "yes");
        long off = schedule("B", "common", "latest", "no");
        ListView list = list(null);
        // Mixed states are refused first. A selection whose rows all already have the target state
        // is refused as well.
        list.select(on, off).itemClick("tblenable");
        assertEquals("操作失败，请选择状态相同的调度进行批量操作。", lastMessage(list));
        list.select(on).itemClick("tblenable");
        assertEquals("所选数据均是启用状态，无需启用。", lastMessage(list));
        list.select(off).itemClick("tbldisable");
        assertEquals("所选数据均是停用状态，无需停用。", lastMessage(list));
        // The single enabled job shows that none of the refused clicks changed the scheduler.
        assertEquals(1, Host.enabledScheduleJobs().size());
    }

    @Test
    void deleteRemovesTheSchedulerJobAndLeavesPendingJobs() {
        process();
        long id = schedule("A", "common", "latest", "yes");
        long other = schedule("B", "common", "latest", "yes");
        // A pending job points at A. Deleting A must drop its scheduler job and plan, leaving one
        // of each, while the job row stays.
        save("ysq_rpa_job", "ysq_sch_fid", id, "ysq_job_no", "J1", "ysq_status", "pending");
        ListView list = list(null);
        list.select(id).itemClick("tbldel");
        assertEquals(List.of(other), list.getRowIds());
        assertEquals(1, QueryServiceHelper.query("sch_job", "id", null).size());
        assertEquals(1, QueryServiceHelper.query("sch_schedule", "id", null).size());
        assertEquals(1, jobs().size());
    }

    @Test
    void aSchedulesJobsOpenInTheJobList() {
        process();
        long a = schedule("A", "common", "latest", "yes");
        long b = schedule("B", "common", "latest", "yes");
        save("ysq_rpa_job", "ysq_sch_fid", a, "ysq_job_no", "JA", "ysq_status", "pending", "org", org);
        save("ysq_rpa_job", "ysq_sch_fid", b, "ysq_job_no", "JB", "ysq_status", "pending", "org", org);
        ListView list = list(null);
        list.itemClick("ysq_show_job_list");
        assertEquals("请选择需要查看的任务。", lastMessage(list));
        list.select(a, b).itemClick("ysq_show_job_list");
        assertEquals("只能选择一条数据。", lastMessage(list));
        list.select(a).itemClick("ysq_show_job_list");
        // The job list opened last is expected to be filtered to A's job only.
        ListView jobList = (ListView) list.lastShownForm();
        assertEquals("ysq_rpa_job", jobList.getEntityName());
        assertEquals(1, jobList.getRows().size());
        assertEquals("JA", jobList.getCells().get(0).get("ysq_job_no"));
    }

    @Test
    void browseShowsCommonSchedulesAndAppModeTheStandardOnes() {
        process();
        long common = schedule("A", "common", "latest", "yes");
        long std = schedule("B", "standard", "1.0.1", "yes");
        ListView list = list(null);
        // The plain list shows only common schedules and displays a "latest" version as a readable
        // text rather than the stored value.
        assertEquals(List.of(common), list.getRowIds());
        assertEquals("始终调度最新版本", list.getCells().get(0).get("ysq_proc_ver"));
        // The app add button is explicitly hidden here, while run now's visibility is never set
        // and reads as null.
        assertEquals(Boolean.FALSE, list.getVisible("ysq_btn_app_add"));
        assertNull(list.getVisible("ysq_baritemap"));
        list.select(common, std).itemClick("ysq_edit");
        assertEquals("只能选择一条数据。", lastMessage(list));

        ListView app = list(Map.of("isAppOpen", "true"));
        assertEquals(List.of(std), app.getRowIds());
        // App mode shows only standard schedules and drops priority both as a column and as a
        // common filter field.
        assertFalse(app.getColumns().contains("ysq_priority"));
        assertTrue(app.getFilterArgs().getCommonFilterColumns().stream().noneMatch(c -> "ysq_priority".equals(c.getFieldName())));
        assertEquals(Boolean.FALSE, app.getVisible("ysq_tblnew"));
        assertEquals(Boolean.FALSE, app.getVisible("ysq_baritemap"));
        app.itemClick("ysq_btn_app_add");
        assertEquals("无机器人许可，请先购买机器人许可并安装程序后使用。", lastMessage(app));
    }

    @Test
    void callersNarrowTheListByProcessVersionDepartmentOrStatus() {
        process();
        long pinned = schedule("A", "common", "1.0.0", "yes");
        long latest = schedule("B", "common", "latest", "no");
        // Schedule C lies in another department and has another process code. It is excluded by
        // both narrowings, although its status is also no.
        long otherOrg = Host.addOrg("0102", "人事部", rootOrg);
        save("ysq_process_schedule", "ysq_sch_name", "C", "ysq_proc_code", "P_HR", "ysq_proc_ver", "latest", "ysq_sch_type", "common",
                "ysq_status", "no", "org", otherOrg);
        // proCode with proVer keeps only the pinned 1.0.0 schedule, and dptIds with status keeps
        // only the disabled schedule of this org.
        assertEquals(List.of(pinned), list(Map.of("proCode", "P_INV", "proVer", "1.0.0")).getRowIds());
        assertEquals(List.of(latest), list(Map.of("dptIds", String.valueOf(org), "status", "no")).getRowIds());
    }
}
