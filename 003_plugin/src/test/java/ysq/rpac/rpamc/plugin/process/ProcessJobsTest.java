/*
 * Publishes generated .ipkg process packages from the process bill and from the version list, then
 * checks the stored process, its versions and what else each action changes. The cases cover
 * replacing and deleting, and their effect on schedules, pending jobs, the job queue and the
 * scheduler switch. Further tests cover migrating old packages, the run-info and schedule links,
 * and queueing a one-off run. upload attaches a package and clicks publish, and returns the same
 * bill so tests can read its messages or answer its confirmation. rows queries fixed columns from
 * any of the entities used, so one helper serves every check. pendingJob seeds a pending P_INV job
 * in the signed-in org.
 */
package ysq.rpac.rpamc.plugin.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.Ipkg;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.message.model.JobQueueBean;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.task.JobStatusChangeTask;

/** Processes, versions and packages on the process and version bills and lists. */
class ProcessJobsTest extends HostTestBase {
    /**
     * Declares one text parameter named path. The process bill later shows it in its parameter
     * table with the required flag 是.
     */
    static final String INPUTS = "[{\"Name\":\"path\",\"Type\":\"text\",\"Value\":\"\",\"IsEmpty\":\"1\",\"Desc\":\"路径\"}]";

    private static DynamicObjectCollection rows(String entity, QFilter... filters) {
        // With no filters, the query returns every row of the entity.
        return QueryServiceHelper.query(entity, "id,ysq_proc_code,ysq_proc_ver,ysq_proc_name,ysq_proc_desc,ysq_proc_fid,ysq_status,ysq_value,billno", filters);
    }

    private static QFilter eq(String field, Object value) {
        return new QFilter(field, "=", value);
    }

    private static FormView upload(FormView bill, String name, String version) {
        // Attaching the package fills the bill from it; publishing then runs the checks and either
        // saves, refuses or asks for confirmation.
        bill.upload("attachmentpanel", name + ".ipkg", Ipkg.process(name, version, INPUTS));
        bill.click("ysq_btn_publish");
        return bill;
    }

    private static ListView versions() {
        return Host.openList("ysq_rpa_process_ver", null);
    }

    private static String schedulerSwitchValue() {
        return rows("ysq_sys_config", eq("ysq_key", "ysq_schedule_status")).get(0).getString("ysq_value");
    }

    private DynamicObject pendingJob(String no, String version) {
        return save("ysq_rpa_job", "ysq_job_no", no, "ysq_status", "pending", "ysq_proc_code", "P_INV", "ysq_proc_ver", version, "org", org);
    }

    @Test
    void uploadingOnTheProcessBillPublishesTheProcessAndItsVersion() {
        FormView bill = Host.openBill("ysq_rpa_process", null, null);
        // Attaching alone fills the code, version and studio version from the package, before
        // publish is clicked.
        bill.upload("attachmentpanel", "P_INV.ipkg", Ipkg.process("P_INV", "1.0.0", INPUTS));
        DynamicObject form = bill.getModel().getDataEntity();
        assertEquals("P_INV", form.getString("ysq_proc_code"));
        assertEquals("1.0.0", form.getString("ysq_proc_ver"));
        assertEquals("2023.3.2.0", form.getString("ysq_studio_ver"));
        bill.click("ysq_btn_publish");

        DynamicObject process = rows("ysq_rpa_process").get(0);
        // The bill number is "RPAprocess_", then six digits, an underscore and five digits.
        assertTrue(process.getString("billno").matches("RPAprocess_\\d{6}_\\d{5}"));
        DynamicObject version = rows("ysq_rpa_process_ver").get(0);
        assertEquals("1.0.0", version.getString("ysq_proc_ver"));
        // The version row points back to its process through ysq_proc_fid.
        assertEquals(process.getLong("id"), version.getLong("ysq_proc_fid"));
        assertEquals(1, AttachmentServiceHelper.getAttachments("ysq_rpa_process", process.getLong("id"), "attachmentpanel").size());
        // Publishing the first process switches the scheduler on.
        assertEquals("true", schedulerSwitchValue());

        // Reopening the saved bill shows the parameter table built from INPUTS.
        DynamicObjectCollection params = Host.openBill("ysq_rpa_process", process.getLong("id"), null).getModel().getEntryEntity("ysq_params_table");
        assertEquals("path", params.get(0).getString("ysq_params_name"));
        assertEquals("是", params.get(0).getString("ysq_params_required"));
    }

    @Test
    void theProcessBillRefusesBadPackagesAndOtherUsersCodes() {
        FormView empty = Host.openBill("ysq_rpa_process", null, null);
        Map<String, Object> file = empty.upload("attachmentpanel", "P_INV.ipkg", Ipkg.process("P_INV", "1.0.0", INPUTS));
        // Removing the attachment clears the version read from it, so publishing reports the
        // package as empty.
        empty.removeAttachment("attachmentpanel", (String) file.get("url"));
        assertEquals("", empty.getModel().getDataEntity().getString("ysq_proc_ver"));
        empty.click("ysq_btn_publish");
        assertEquals(List.of("流程包不可为空。"), empty.getMessages());

        FormView app = Host.openBill("ysq_rpa_process", null, null);
        // An app package is not a process package and is refused.
        app.upload("attachmentpanel", "app.ipkg", Ipkg.app("APP1", "1.0.0", "SIG"));
        app.click("ysq_btn_publish");
        assertEquals(List.of("导入失败，请上传正确的流程包。"), app.getMessages());

        // "1.0.0.0.0.0.1" is 13 characters, more than the 11 allowed.
        assertEquals(List.of("流程版本过长，只能为1~11字符"), upload(Host.openBill("ysq_rpa_process", null, null), "P_INV", "1.0.0.0.0.0.1").getMessages());
        assertTrue(rows("ysq_rpa_process").isEmpty());
        // The name P_HR is already used by a process with another code, so a P_HR package is
        // refused by name.
        save("ysq_rpa_process", "ysq_proc_code", "OTHER", "ysq_proc_name", "P_HR");
        assertEquals(List.of("“流程名”已存在。"), upload(Host.openBill("ysq_rpa_process", null, null), "P_HR", "1.0.0").getMessages());

        upload(Host.openBill("ysq_rpa_process", null, null), "P_INV", "1.0.0");
        // Signs in as another user of the same org. Publishing the first user's code is then
        // refused outright instead of offering replacement.
        Host.signIn(Host.addUser("lisi", "李四", org), org, "t-other-" + user);
        FormView other = upload(Host.openBill("ysq_rpa_process", null, null), "P_INV", "1.1.0");
        assertEquals(List.of("流程已存在。请删除同名流程或修改流程包名称后再上传。"), other.getMessages());
        ListView list = Host.openList("ysq_rpa_process", null);
        // Editing is refused when more than one row is selected.
        list.select(list.getRowIds().toArray()).itemClick("tbledit");
        assertEquals(List.of("只能选择一条数据。"), list.getMessages());
    }

    @Test
    void reUploadingAsksAndReplacesTheProcessCancellingItsPendingJobs() {
        upload(Host.openBill("ysq_rpa_process", null, null), "P_INV", "1.0.0");
        long oldId = rows("ysq_rpa_process").get(0).getLong("id");
        // A schedule and a pending job on 1.0.0 must follow or be cancelled by the replacement.
        DynamicObject schedule = save("ysq_process_schedule", "ysq_proc_code", "P_INV", "ysq_proc_ver", "1.0.0", "ysq_sch_name", "每天");
        DynamicObject job = pendingJob("J1", "1.0.0");

        FormView no = upload(Host.openBill("ysq_rpa_process", null, null), "P_INV", "1.1.0");
        assertEquals("流程已存在。替换后，旧版本的等待任务将会被取消。确定是否替换", no.getConfirms().get(0).getMessage());
        // Declining keeps the old process row with its id.
        no.answerConfirm(MessageBoxResult.No);
        assertEquals(oldId, rows("ysq_rpa_process").get(0).getLong("id"));

        // Accepting saves a new process row with a new id and version 1.1.0. It also drops the old
        // attachments and moves the schedule to 1.1.0.
        upload(Host.openBill("ysq_rpa_process", null, null), "P_INV", "1.1.0").answerConfirm(MessageBoxResult.Yes);
        DynamicObjectCollection processes = rows("ysq_rpa_process");
        assertEquals(1, processes.size());
        assertNotEquals(oldId, processes.get(0).getLong("id"));
        assertEquals("1.1.0", processes.get(0).getString("ysq_proc_ver"));
        assertTrue(AttachmentServiceHelper.getAttachments("ysq_rpa_process", oldId, "attachmentpanel").isEmpty());
        assertEquals("1.1.0", rows("ysq_process_schedule", eq("id", schedule.getPkValue())).get(0).getString("ysq_proc_ver"));
        // The pending job of the old version reads cancelled only after the status-change task has
        // run.
        new JobStatusChangeTask().doTask();
        assertEquals("cancelled", rows("ysq_rpa_job", eq("id", job.getPkValue())).get(0).getString("ysq_status"));
    }

    @Test
    void theVersionBillPublishesVersionsAndEditsOne() {
        ListView list = versions();
        FormView first = upload(list.addNew(), "P_INV", "1.0.0");
        // Publishing from the version list closes the bill and reports success on the list.
        assertTrue(first.isClosed());
        upload(list.addNew(), "P_INV", "1.1.0");
        assertEquals(List.of("操作成功", "操作成功"), list.getMessages());
        assertEquals(2, list.getRows().size());
        DynamicObject process = rows("ysq_rpa_process").get(0);
        // The process row carries the latest published version, and version rows share its bill
        // number.
        assertEquals("1.1.0", process.getString("ysq_proc_ver"));
        assertEquals(process.getString("billno"), rows("ysq_rpa_process_ver").get(1).getString("billno"));

        // The description link on row 0 opens an edit bill for version 1.0.0; publishing saves the
        // new description and closes the bill.
        list.clickHyperlink("ysq_proc_desc", 0);
        FormView edit = list.lastShownForm();
        edit.setValue("ysq_proc_desc", "发票录入");
        edit.click("ysq_btn_publish");
        assertTrue(edit.isClosed());
        assertEquals("发票录入", rows("ysq_rpa_process_ver", eq("ysq_proc_ver", "1.0.0")).get(0).getString("ysq_proc_desc"));
    }

    @Test
    void republishingAVersionReplacesItAndCancelsItsPendingJobs() {
        ListView list = versions();
        upload(list.addNew(), "P_INV", "1.1.0");
        long oldId = rows("ysq_rpa_process_ver").get(0).getLong("id");
        DynamicObject job = pendingJob("J1", "1.1.0");
        // Publishing a version that already exists asks before replacing it.
        FormView again = upload(list.addNew(), "P_INV", "1.1.0");
        assertEquals("流程已存在。替换后，旧版本的等待任务将会被取消。确定是否替换", again.getConfirms().get(0).getMessage());
        again.answerConfirm(MessageBoxResult.Yes);
        DynamicObjectCollection vers = rows("ysq_rpa_process_ver");
        assertEquals(1, vers.size());
        // Replacing gives a single version row with a new id, drops the old attachments and
        // cancels the version's pending job once the task runs.
        assertNotEquals(oldId, vers.get(0).getLong("id"));
        assertTrue(AttachmentServiceHelper.getAttachments("ysq_rpa_process_ver", oldId, "attachmentpanel").isEmpty());
        new JobStatusChangeTask().doTask();
        assertEquals("cancelled", rows("ysq_rpa_job", eq("id", job.getPkValue())).get(0).getString("ysq_status"));

        // A process P_HR exists in the root org, so publishing P_HR from this org is refused as a
        // conflict between orgs.
        save("ysq_rpa_process", "ysq_proc_code", "P_HR", "ysq_proc_name", "P_HR", "ysq_proc_ver", "1.0.0", "org", rootOrg);
        assertEquals(List.of("上传的流程和其他组织的流程名称有冲突，请修改。"), upload(list.addNew(), "P_HR", "1.1.0").getMessages());
    }

    @Test
    void deletingAProcessAsksThenTakesItsSchedulesVersionsAndPendingJobs() {
        ListView vl = versions();
        upload(vl.addNew(), "P_INV", "1.0.0");
        upload(vl.addNew(), "P_INV", "1.1.0");
        save("ysq_process_schedule", "ysq_proc_code", "P_INV", "ysq_proc_ver", "1.0.0");
        save("ysq_process_schedule", "ysq_proc_code", "P_INV", "ysq_proc_ver", "1.1.0");
        pendingJob("J1", "1.1.0");
        // A finished job of the process must survive the delete, unlike the pending one.
        save("ysq_rpa_job", "ysq_job_no", "J0", "ysq_status", "success", "ysq_proc_code", "P_INV");

        ListView list = Host.openList("ysq_rpa_process", null);
        list.itemClick("tbldel");
        assertEquals(List.of("请选择要执行的数据。"), list.getMessages());
        list.select(list.getRowIds().get(0)).itemClick("tbldel");
        // The confirmation counts the process's schedules across both versions (2) and its pending
        // jobs (1).
        assertEquals("当前有2个调度和1个等待运行的任务关联此流程，删除后对应的调度和等待运行的任务也会删除。确定要删除流程吗？", list.getConfirms().get(0).getMessage());
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(1, list.getRows().size());

        // The selection made before answering No is still held, so clicking delete again asks
        // again.
        list.itemClick("tbldel");
        // Yes removes the process, its versions and schedules, and the pending job; the successful
        // job remains.
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(list.getRows().isEmpty());
        assertTrue(rows("ysq_process_schedule").isEmpty());
        assertTrue(rows("ysq_rpa_process_ver").isEmpty());
        assertEquals(1, rows("ysq_rpa_job").size());
        assertEquals("success", rows("ysq_rpa_job").get(0).getString("ysq_status"));
    }

    @Test
    void deletingTwoProcessesTakesThePendingJobsOfEachOffTheQueue() {
        ListView vl = versions();
        for (String code : new String[]{"P_INV", "P_PAY"}) {
            upload(vl.addNew(), code, "1.0.0");
            save("ysq_rpa_job", "ysq_job_no", "J_" + code, "ysq_status", "pending", "ysq_proc_code", code, "org", org);
            // Each pending job is also queued, so the delete must take it off the queue as well as
            // deleting its row.
            RpaJobVO job = new RpaJobVO();
            job.setJobNo("J_" + code);
            job.setExecRobotsNo("-deptall-");
            job.setOrgId(org);
            JobQueueProducer.getInstance().addJob(job, "");
        }
        ListView list = Host.openList("ysq_rpa_process", null);
        list.select(list.getRowIds().toArray()).itemClick("tbldel");
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(list.getRows().isEmpty());
        assertTrue(rows("ysq_rpa_job").isEmpty());
        // After both processes are deleted, popping for robot PC-001 finds nothing left in the
        // queue.
        assertNull(JobQueueProducer.getInstance().popJob("-PC-001-", org, true, "robot"));
    }

    @Test
    void aJobAlreadyHandedToARobotBlocksDeletingItsProcessOrVersion() {
        ListView vl = versions();
        upload(vl.addNew(), "P_INV", "1.0.0");
        pendingJob("J1", "1.0.0");
        JobQueueBean handed = new JobQueueBean();
        handed.setJobNo("J1");
        // Pushing J1 to a robot's pending list marks it as already handed over.
        RobotPendingJobProducer.getInstance().pushJob("-PC-001-", "财务1号", "J1", handed, new Date());

        ListView list = Host.openList("ysq_rpa_process", null);
        list.select(list.getRowIds().get(0)).itemClick("tbldel");
        list.answerConfirm(MessageBoxResult.Yes);
        // Deleting the process is refused with a message naming it, and the row stays.
        assertTrue(list.getMessages().contains("P_INV流程有任务已加入处理队列，不能删除。"));
        assertEquals(1, list.getRows().size());

        vl.select(vl.getRowIds().get(0)).itemClick("tbldel");
        vl.answerConfirm(MessageBoxResult.Yes);
        // Deleting the version is refused the same way; this message names the process code with
        // "v" and the version.
        assertTrue(vl.getMessages().contains("P_INVv1.0.0流程有任务已加入处理队列，不能删除。"));
        assertEquals(1, rows("ysq_rpa_process_ver").size());
    }

    @Test
    void deletingVersionsRepointsTheProcessThenRemovesItWithTheLastOne() {
        // 1.0.0 comes from the process bill and 1.1.0 from the version list, so both versions
        // belong to one process.
        upload(Host.openBill("ysq_rpa_process", null, null), "P_INV", "1.0.0");
        ListView list = versions();
        upload(list.addNew(), "P_INV", "1.1.0");
        save("ysq_process_schedule", "ysq_proc_code", "P_INV", "ysq_proc_ver", "1.0.0");
        list.refresh();
        assertEquals("true", schedulerSwitchValue());

        // Deleting 1.1.0, which has no schedule or pending job, needs no confirmation, and the
        // process falls back to 1.0.0.
        list.select(list.getRowIds().get(1)).itemClick("tbldel");
        assertTrue(list.getConfirms().isEmpty());
        assertEquals("1.0.0", rows("ysq_rpa_process").get(0).getString("ysq_proc_ver"));

        // Deleting the last version asks about its one schedule and no pending jobs. It then
        // removes the process and the schedule and switches the scheduler off.
        list.select(list.getRowIds().get(0)).itemClick("tbldel");
        assertEquals("当前有1个调度和0个等待运行任务关联选中记录，删除选中记录后关联的调度和等待运行任务也会被删除。删除后将无法恢复。确定要删除选中记录吗？",
                list.getConfirms().get(0).getMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(list.getRows().isEmpty());
        assertTrue(rows("ysq_rpa_process").isEmpty());
        assertTrue(rows("ysq_process_schedule").isEmpty());
        assertEquals("false", schedulerSwitchValue());
    }

    @Test
    void theVersionListMigratesOldPackagesOnceAndCountsSchedules() {
        upload(Host.openBill("ysq_rpa_process", null, null), "P_INV", "1.0.0");
        DynamicObject process = rows("ysq_rpa_process").get(0);
        // Standard processes and their versions are kept out of the version list, which shows one
        // row.
        save("ysq_rpa_process", "ysq_proc_code", "STD", "ysq_proc_type", "standard");
        save("ysq_rpa_process_ver", "ysq_proc_code", "STD", "ysq_proc_ver", "1");
        save("ysq_process_schedule", "ysq_proc_code", "P_INV", "ysq_proc_ver", "1.0.0");

        ListView list = versions();
        assertEquals(1, list.getRows().size());
        // The schedule column shows the number of schedules for the version, and the run-info
        // column shows a link text.
        assertEquals(1, list.getCells().get(0).get("ysq_dispatch_time"));
        assertEquals("查看", list.getCells().get(0).get("ysq_pro_run_info"));
        // Opening the list migrated the process's package: the version got the process bill number
        // and one copied attachment, and a config flag records the migration.
        DynamicObject version = rows("ysq_rpa_process_ver", eq("ysq_proc_code", "P_INV")).get(0);
        assertEquals(process.getString("billno"), version.getString("billno"));
        List<Map<String, Object>> moved = AttachmentServiceHelper.getAttachments("ysq_rpa_process_ver", version.getLong("id"), "attachmentpanel");
        assertEquals(1, moved.size());
        assertEquals("true", rows("ysq_sys_config", eq("ysq_key", "process_migrated")).get(0).getString("ysq_value"));
        // With the flag set, opening the list again copies nothing more; there is still one
        // attachment.
        versions();
        assertEquals(1, AttachmentServiceHelper.getAttachments("ysq_rpa_process_ver", version.getLong("id"), "attachmentpanel").size());
    }

    @Test
    void runInfoCountsThisWeeksRunsAndFailuresAndOpensTheJobList() {
        ListView list = versions();
        upload(list.addNew(), "P_INV", "1.0.0");
        // Forty days back falls outside this week, so J4 is left out of the counts.
        Date lastMonth = new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        for (Object[] j : new Object[][]{{"J1", "success", new Date()}, {"J2", "failed", new Date()}, {"J3", "pending", new Date()}, {"J4", "success", lastMonth}}) {
            save("ysq_rpa_job", "ysq_job_no", j[0], "ysq_status", j[1], "ysq_job_time", j[2], "ysq_proc_code", "P_INV", "ysq_proc_ver", "1.0.0", "org", org);
        }
        list.refresh();
        list.clickHyperlink("ysq_pro_run_info", 0);
        FormView info = list.lastShownForm();
        // Runs count the successful and failed jobs (2), failures count 1, and the pending J3 is
        // not counted as a run.
        assertEquals("2", ((Label) info.getControl("ysq_label_run_time")).getText());
        assertEquals("1", ((Label) info.getControl("ysq_label_fail_time")).getText());
        // Clicking the failure count closes the info form and opens the job list with only J2.
        info.click("ysq_label_fail_time");
        assertTrue(info.isClosed());
        ListView failed = (ListView) list.lastShownForm();
        assertEquals("ysq_rpa_job", failed.getFormId());
        assertEquals(1, failed.getRows().size());
        assertEquals("J2", failed.getRows().get(0).getString("ysq_job_no"));

        list.clickHyperlink("ysq_pro_run_info", 0);
        list.lastShownForm().click("ysq_label_run_time");
        // The run-count list shows three rows (J1, J2 and the pending J3) while its label counted
        // two.
        assertEquals(3, ((ListView) list.lastShownForm()).getRows().size());
    }

    @Test
    void theScheduleLinkOpensANewPrefilledScheduleTheOnlyOneOrTheList() {
        ListView list = versions();
        upload(list.addNew(), "P_INV", "1.0.0");
        list.refresh();
        // With no schedule, the link opens a new schedule pre-filled with the code, version and
        // parameter definitions.
        list.clickHyperlink("ysq_dispatch_time", 0);
        DynamicObject fresh = list.lastShownForm().getModel().getDataEntity();
        assertEquals("P_INV", fresh.getString("ysq_proc_code"));
        assertEquals("1.0.0", fresh.getString("ysq_proc_ver"));
        assertTrue(fresh.getString("ysq_sch_param_tag").contains("\"Name\":\"path\""));

        DynamicObject one = save("ysq_process_schedule", "ysq_proc_code", "P_INV", "ysq_proc_ver", "1.0.0", "ysq_sch_name", "每天");
        // With one schedule for the version, the link opens that schedule.
        list.clickHyperlink("ysq_dispatch_time", 0);
        assertEquals(one.getPkValue(), list.lastShownForm().getModel().getDataEntity().getPkValue());

        save("ysq_process_schedule", "ysq_proc_code", "P_INV", "ysq_proc_ver", "1.0.0", "ysq_sch_name", "每周");
        save("ysq_process_schedule", "ysq_proc_code", "P_INV", "ysq_proc_ver", "2.0.0", "ysq_sch_name", "旧");
        // With two schedules for 1.0.0 and one for 2.0.0, the link opens the schedule list showing
        // only this version's two.
        list.clickHyperlink("ysq_dispatch_time", 0);
        ListView schedules = (ListView) list.lastShownForm();
        assertEquals("ysq_process_schedule", schedules.getFormId());
        assertEquals(2, schedules.getRows().size());
    }

    @Test
    void runningAVersionOnceQueuesAPendingJobForTheChosenRobot() {
        ListView list = versions();
        upload(list.addNew(), "P_INV", "1.0.0");
        robot("PC-001", "财务1号");
        list.refresh();
        list.itemClick("ysq_btn_sch_one");
        assertTrue(list.getMessages().contains("请选择要执行的数据。"));
        list.select(list.getRowIds().get(0)).itemClick("ysq_btn_sch_one");
        FormView once = list.lastShownForm();
        assertEquals("ysq_rpa_sch_one", once.getFormId());
        // The version is fixed by the selected row and disabled on the run-once form.
        assertEquals(Boolean.FALSE, once.getEnable("ysq_proc_ver"));
        once.setValue("ysq_robots_sel", "PC-001");

        once.click("ysq_btn_save");
        // Saving before the run parameters are filled in is refused.
        assertEquals(List.of("请点击“运行参数修改”，填写好运行参数后再保存。"), once.getMessages());
        once.click("ysq_param_save");
        FormView params = once.lastShownForm();
        // The parameter field key is the user id followed by "_path".
        params.setValue(user + "_path", "D:/in");
        params.click("btnok");
        once.click("ysq_btn_save");
        assertTrue(once.isClosed());

        DynamicObject job = rows("ysq_rpa_job").get(0);
        assertEquals("pending", job.getString("ysq_status"));
        DynamicObject row = QueryServiceHelper.queryOne("ysq_rpa_job", "ysq_job_type,ysq_exec_robots_no,ysq_produce_type,ysq_parameter", new QFilter[]{eq("id", job.getPkValue())});
        // The job type holds the user id as text and the produce type is manual_run. The
        // parameters are stored Base64-encoded and contain the entered path.
        assertEquals(String.valueOf(user), row.getString("ysq_job_type"));
        assertEquals("manual_run", row.getString("ysq_produce_type"));
        assertTrue(new String(java.util.Base64.getDecoder().decode(row.getString("ysq_parameter"))).contains("D:/in"));
        // Robot PC-001 can pop the queued job, and its id matches the stored job.
        JobQueueBean queued = JobQueueProducer.getInstance().popJob("-PC-001-", org, true, "robot");
        assertNotNull(queued);
        assertEquals(job.getLong("id"), queued.getJobId());
    }

    @Test
    void runningOnceNeedsAVersionThatStillExists() {
        ListView list = versions();
        upload(list.addNew(), "P_INV", "1.0.0");
        list.refresh();
        list.select(list.getRowIds().get(0)).itemClick("ysq_btn_sch_one");
        FormView once = list.lastShownForm();
        // Clearing the version makes save ask for one.
        once.setValue("ysq_proc_ver", "");
        once.click("ysq_btn_save");
        assertEquals(List.of("请选择流程版本。"), once.getMessages());
        once.click("ysq_btn_exit");
        // Answering No to the exit confirmation keeps the form open.
        once.answerConfirm(MessageBoxResult.No);
        assertFalse(once.isClosed());

        once.setValue("ysq_proc_ver", "1.0.0");
        once.getModel().getDataEntity().set("ysq_sch_param_tag", "");
        // Deletes every version row while the form is open, so saving finds no version. It is
        // refused, no job is stored and nothing is queued.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("ysq_rpa_process_ver", new QFilter[0]);
        once.click("ysq_btn_save");
        assertTrue(once.getMessages().contains("流程不存在，不能调度一次。"));
        assertTrue(rows("ysq_rpa_job").isEmpty());
        assertNull(JobQueueProducer.getInstance().popJob("-PC-001-", org, true, "robot"));
    }
}
