/*
 * Drives the job list through the Host harness, using jobs saved with fixed defaults. It covers
 * the type, org and date filters, the app-only view, and the cancel, stop, re-run and delete
 * actions with their status checks and confirms. It also covers the paged run log, the exception
 * view, Excel export formatting and the shared-file link. The cancel and stop tests also check
 * JobQueueProducer and RobotPendingJobProducer, so a status change on screen must agree with what
 * is in the queue. List messages and confirms build up across clicks, so tests read the newest
 * message, or a confirm at a given index.
 */
package ysq.rpac.rpamc.plugin.rpajob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.message.model.JobQueueBean;
import ysq.rpac.rpamc.common.model.RpaJobVO;

/** The job list: filters, cancel, stop, re-run, delete, run log, exception, export, files. */
class JobListTest extends HostTestBase {

    /**
     * Saves a job with shared defaults and then appends the caller's pairs. The tests rely on an
     * appended key replacing its default, for example the older job time given to J3.
     */
    private DynamicObject job(String jobNo, String status, Object... kv) {
        List<Object> all = new ArrayList<>(List.of("ysq_job_no", jobNo, "ysq_status", status, "ysq_proc_code", "invoice",
                "ysq_proc_name", "发票", "ysq_proc_ver", "1.0.0", "ysq_job_type", "plan", "ysq_com_job_type", "common",
                "ysq_job_time", new Date(), "ysq_exec_robots_no", "-PC-001-", "org", org));
        all.addAll(List.of(kv));
        return save("ysq_rpa_job", all.toArray());
    }

    /**
     * Turns alternating key/value arguments into list-open parameters; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private ListView list(Object... kv) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put((String) kv[i], kv[i + 1]);
        }
        return Host.openList("ysq_rpa_job", params);
    }

    private List<Object> shownJobs(ListView list) {
        List<Object> out = new ArrayList<>();
        list.getCells().forEach(c -> out.add(c.get("ysq_job_no")));
        return out;
    }

    /**
     * Reloads the job from storage so the status is current rather than the stale row; it returns
     * null once the job has been deleted.
     */
    private String status(DynamicObject job) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(job.getPkValue(), "ysq_rpa_job");
        return row == null ? null : row.getString("ysq_status");
    }

    /**
     * Messages build up across clicks, so the last one answers the most recent action, and null
     * means there was none.
     */
    private String lastMessage(FormView view) {
        List<String> messages = view.getMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Test
    void jobsAreFilteredByTypeOrgAndDate() {
        // J5 is a standard job and is left out of the default list. J2's job type holds a user id
        // and shows as that user's name.
        job("J1", "success");
        job("J2", "success", "ysq_job_type", String.valueOf(user));
        job("J3", "success", "ysq_job_type", "999", "ysq_job_time", new Date(System.currentTimeMillis() - 40L * 86_400_000));
        job("J4", "success", "org", Host.addOrg("02", "销售部", null));
        job("J5", "success", "ysq_com_job_type", "standard");
        ListView all = list();
        assertEquals(List.of("J1", "J2", "J3", "J4"), shownJobs(all));
        assertEquals("张三", all.getCells().get(1).get("ysq_job_type"));
        all.filter("ysq_job_type", "self");
        assertEquals(List.of("J2"), shownJobs(all));
        // J3's type "999" is neither plan nor self, so it falls under "other" together with J1 and
        // J4.
        all.filter("ysq_job_type", "plan", "other");
        assertEquals(List.of("J1", "J3", "J4"), shownJobs(all));
        // With the org set and a month range, J3 (40 days old) and J4 (another org) drop out.
        assertEquals(List.of("J1", "J2"), shownJobs(list("org", org, "dateType", "month")));
        assertEquals(List.of("J1", "J2"), shownJobs(list("dptIds", org, "dateType", "today")));

        // A custom date expands to its whole month. February 2024 is a leap month, so the range
        // ends on the 29th at 23:59:59, and no job falls in it because every job was just created.
        ListView february = list("dateType", "custom", "customDate", "2024-02-01 00:00:00");
        assertEquals(List.of("2024-02-01 00:00:00", "2024-02-29 23:59:59"),
                february.getFilterArgs().getFilterColumn("ysq_job_time").getDefaultValues());
        assertTrue(shownJobs(february).isEmpty());
    }

    @Test
    void anAppShowsOnlyItsOwnStandardJobsInFewerColumns() {
        DynamicObject app = save("ysq_app_mine", "ysq_proc_code", "std_inv");
        job("J1", "success", "ysq_proc_code", "std_inv", "ysq_com_job_type", "standard");
        job("J2", "success", "ysq_proc_code", "std_other", "ysq_com_job_type", "standard");
        job("J3", "success");
        // Opened for an app, the list keeps only standard jobs whose process code matches the
        // app's and shows six columns.
        ListView list = list("isAppOpen", "true", "appFid", app.getPkValue().toString());
        assertEquals(1, list.getRows().size());
        assertEquals("std_inv", BusinessDataServiceHelper.loadSingle(list.getRowIds().get(0), "ysq_rpa_job").getString("ysq_proc_code"));
        assertEquals(List.of("ysq_proc_name", "ysq_job_type", "ysq_curr_robot_name", "ysq_status", "ysq_start_time", "ysq_run_time_sec"),
                list.getColumns());
    }

    @Test
    void cancelWaitsForTheAnswerAndTakesOnlyPendingJobs() {
        DynamicObject pending = job("J1", "pending");
        DynamicObject running = job("J2", "running");
        JobQueueProducer.getInstance().addJob(new RpaJobVO().fromDynamicObject(pending), "");
        ListView list = list();
        // Three refusals come first: nothing selected, only a running job selected, and mixed
        // statuses. None of them raises a confirm.
        list.itemClick("ysq_cancel");
        assertEquals("请选择要执行的数据。", lastMessage(list));
        list.select(running.getPkValue()).itemClick("ysq_cancel");
        assertEquals("仅等待运行中的流程任务可执行取消操作。", lastMessage(list));
        list.select(pending.getPkValue(), running.getPkValue()).itemClick("ysq_cancel");
        assertEquals("运行状态不一致。仅等待运行中的流程任务可执行取消操作。", lastMessage(list));
        assertTrue(list.getConfirms().isEmpty());

        list.select(pending.getPkValue()).itemClick("ysq_cancel");
        assertEquals("是否取消该条流程任务？", list.getConfirms().get(0).getMessage());
        // Answering No leaves the job pending. The next click relies on the pending row still
        // being selected after the refresh.
        list.answerConfirm(MessageBoxResult.No);
        list.refresh();
        assertEquals("pending", status(pending));
        list.itemClick("ysq_cancel");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("cancelled", status(pending));
        // A confirmed cancel marks the job cancelled and takes it out of the job queue, so popping
        // it again returns null.
        assertNull(JobQueueProducer.getInstance().popJob("-PC-001-", org, true, "robot"));
    }

    @Test
    void aPendingJobARobotWasHandedCannotBeCancelled() {
        DynamicObject pending = job("J1", "pending");
        JobQueueProducer queue = JobQueueProducer.getInstance();
        queue.addJob(new RpaJobVO().fromDynamicObject(pending), "");
        // The job is popped and handed to a robot's pending slot, so a cancel is refused as
        // already claimed and the status stays pending.
        JobQueueBean handed = queue.popJob("-PC-001-", org, true, "robot");
        RobotPendingJobProducer.getInstance().pushJob("-PC-001-", "财务1号", "J1", handed, new Date());
        ListView list = list();
        list.select(pending.getPkValue()).itemClick("ysq_cancel");
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(lastMessage(list).contains("任务已被领取"));
        assertEquals("pending", status(pending));
    }

    @Test
    void stopTakesOnlyRunningJobs() {
        DynamicObject pending = job("J1", "pending");
        DynamicObject running = job("J2", "running");
        ListView list = list();
        list.select(pending.getPkValue()).itemClick("ysq_btn_stop");
        assertEquals("仅正在运行中的流程任务可执行停止操作。", lastMessage(list));
        list.select(running.getPkValue()).itemClick("ysq_btn_stop");
        assertEquals("是否停止该条流程任务？", list.getConfirms().get(0).getMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("stopping", status(running));
        // A confirmed stop sets the job to stopping and registers it with the queue, which
        // returnJobStopping then gives back by job number.
        assertEquals("J2", JobQueueProducer.getInstance().returnJobStopping("J2").getJobNo());
    }

    @Test
    void reRunTakesOneFailedJobWhoseVersionStillExists() {
        DynamicObject ver = save("ysq_rpa_process_ver", "ysq_proc_code", "invoice", "ysq_proc_ver", "1.0.0", "org", org);
        DynamicObject done = job("J1", "success", "ysq_proc_fid", ver.getLong("id"));
        // Process version id 1 matches no saved version, so this failed job has no process to
        // re-run.
        DynamicObject orphan = job("J2", "failed", "ysq_proc_fid", 1L);
        ListView list = list();
        // Re-run accepts exactly one failed job; the success job is refused on its own too, and
        // the orphan gets the missing-process message. No row is removed.
        list.select(done.getPkValue(), orphan.getPkValue()).itemClick("ysq_btn_restart");
        assertEquals("请选择一条“已失败”的任务进行操作。", lastMessage(list));
        list.select(done.getPkValue()).itemClick("ysq_btn_restart");
        assertTrue(lastMessage(list).contains("请选择一条“已失败”的任务进行操作。"));
        list.select(orphan.getPkValue()).itemClick("ysq_btn_restart");
        assertTrue(lastMessage(list).contains("任务：J2 对应流程不存在，不能重新执行。"));
        assertEquals(2, list.getRows().size());
    }

    @Test
    void deleteTakesOnlyFinishedJobsWithTheirFiles() {
        DynamicObject running = job("J1", "running");
        DynamicObject done = job("J2", "success");
        AttachmentServiceHelper.upload("ysq_rpa_job", done.getPkValue(), "month",
                List.of(Map.of("name", "in.xlsx", "url", "/files/in.xlsx", "size", 10)));
        ListView list = list();
        list.select(running.getPkValue()).itemClick("tbldel");
        list.answerConfirm(MessageBoxResult.Yes);
        // The running job is refused after its confirm. The second confirm, at index 1, belongs to
        // the finished job; answering No keeps both rows, and answering Yes deletes it together
        // with its attachments.
        assertTrue(lastMessage(list).contains("J1状态未是结束、停止、异常。"));
        list.select(done.getPkValue()).itemClick("tbldel");
        assertEquals("删除选中的1条记录后将无法恢复.确定要删除改记录吗？", list.getConfirms().get(1).getMessage());
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(2, list.getRows().size());
        list.itemClick("tbldel");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("J1"), shownJobs(list));
        assertTrue(AttachmentServiceHelper.getAttachments("ysq_rpa_job", done.getPkValue(), "month").isEmpty());
    }

    @Test
    void theRunLogPagesThroughTheJobsLogs() {
        DynamicObject failed = job("J1", "failed", "ysq_robot_start_time", new Date());
        // Twenty-five log rows are made: the first is a window log and the other 24 are run logs,
        // which gives the count label "24 run, 1 window".
        for (int i = 0; i < 25; i++) {
            save("ysq_ueba_log", "ysq_job_no", "J1", "ysq_log_time", new Date(), "ysq_message_tag", "step " + i,
                    "ysq_action", i == 0 ? "window" : "run");
        }
        DynamicObject pending = job("J2", "pending");
        ListView list = list();
        list.select(pending.getPkValue()).itemClick("ysq_btn_log");
        assertEquals("只能查看运行成功、运行失败、准备停止、正在运行、已停止状态的日志记录。", lastMessage(list));
        list.select(failed.getPkValue(), pending.getPkValue()).itemClick("ysq_btn_log");
        assertEquals("只能选择一条数据。", lastMessage(list));

        list.select(failed.getPkValue()).itemClick("ysq_btn_log");
        FormView log = list.lastShownForm();
        assertEquals("ysq_rpa_job_log", log.getFormShowParameter().getFormId());
        // Pages hold 20 rows, so page one has 20 entries and page two has the remaining 5, ending
        // with "step 24".
        assertEquals(20, log.getModel().getEntryEntity("ysq_entryentity").size());
        assertEquals("运行日志24条，窗口日志1条", ((Label) log.getControl("ysq_log_count")).getText());
        assertEquals("运行失败", ((Label) log.getControl("ysq_status")).getText());
        ((EntryGrid) log.getControl("ysq_entryentity")).fetchPage(2);
        assertEquals(5, log.getModel().getEntryEntity("ysq_entryentity").size());
        assertEquals("step 24", log.getModel().getEntryEntity("ysq_entryentity").get(4).getString("ysq_log_content"));
    }

    @Test
    void onlyAFailedJobWithAnExceptionOpensIt() {
        DynamicObject failed = job("J1", "failed", "ysq_exception_name", "InvoiceError", "ysq_exception_content_tag", "at invoice.main");
        DynamicObject bare = job("J2", "failed");
        DynamicObject done = job("J3", "success", "ysq_exception_content_tag", "old");
        ListView list = list();
        // Only failed jobs open the exception view, even when an old exception text is present. A
        // failed job without an exception gets a no-record message.
        list.select(done.getPkValue()).itemClick("ysq_btn_error_log");
        assertEquals("只能查看已失败状态的异常记录。", lastMessage(list));
        list.select(bare.getPkValue()).itemClick("ysq_btn_error_log");
        assertEquals("该条任务暂无异常记录。", lastMessage(list));
        list.select(failed.getPkValue()).itemClick("ysq_btn_error_log");
        DynamicObject shown = list.lastShownForm().getModel().getDataEntity();
        assertEquals("InvoiceError", shown.getString("ysq_exception_name"));
        assertEquals("at invoice.main", shown.getString("ysq_exception_content_tag"));
        // The shown form carries the job's exception fields together with its process version from
        // the defaults.
        assertEquals("1.0.0", shown.getString("ysq_proc_ver"));
    }

    @Test
    void anExportShowsDurationsAndNamesAsText() throws Exception {
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds, shown unpadded. The 65-second wait is
        // shown zero-padded as 00 hours 01 minute 05 seconds.
        job("J1", "success", "ysq_run_time_sec", 3725L, "ysq_pending_time", 65L, "ysq_job_type", String.valueOf(user));
        File file = list().export();
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = wb.getSheetAt(0);
            Map<String, String> row = new HashMap<>();
            DataFormatter f = new DataFormatter();
            Row header = sheet.getRow(0);
            // Maps each header cell of row 0 to the cell below it in row 1, so values are looked
            // up by column title; the job type column still uses its key as the title.
            for (int c = 0; c < header.getLastCellNum(); c++) {
                row.put(f.formatCellValue(header.getCell(c)), f.formatCellValue(sheet.getRow(1).getCell(c)));
            }
            assertEquals("1小时2分5秒", row.get("运行时长"));
            assertEquals("00小时01分05秒", row.get("等待时长"));
            assertEquals("张三", row.get("ysq_job_type"));
        }
    }

    @Test
    void aJobsLinkOpensItsSharedFiles() {
        job("J1", "success");
        save("ysq_rpa_sfile", "ysq_file_name", "in.xlsx", "ysq_job_no", "J1", "org", org);
        save("ysq_rpa_sfile", "ysq_file_name", "other.xlsx", "ysq_job_no", "J9", "org", org);
        ListView list = list();
        // The job-number hyperlink opens the shared-file list filtered to that job, so the file
        // saved for J9 is not shown.
        list.clickHyperlink("ysq_job_no", 0);
        ListView files = (ListView) list.lastShownForm();
        assertEquals(1, files.getRows().size());
        assertEquals("in.xlsx", files.getRows().get(0).getString("ysq_file_name"));
    }
}
