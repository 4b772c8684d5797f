/*
 * Saves schedule bills for process P_INV through the Host harness. The tests check the stored
 * schedule, the scheduler job and plan rows (sch_job, sch_schedule) each save makes or replaces,
 * the cron and description per mode, the refusals, and the run-parameter dialog with its file
 * upload. process seeds the process with versions 1.0.0 and 1.0.1 and records the 1.0.1 id. fill
 * opens a new bill with fixed code and robots plus any field/value pairs, and stored reads a
 * schedule back by name. Pending jobs of a schedule are only marked for cancelling after a
 * confirmed save; JobStatusChangeTask must run before their status reads "cancelled".
 */
package ysq.rpac.rpamc.plugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Hyperlink;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.task.JobStatusChangeTask;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

/** Schedules are made and changed on the schedule bill, with their run parameters. */
class ScheduleEditTest extends HostTestBase {

    /**
     * Columns read back by stored: the scheduler job and plan ids, the cron fields, the next run
     * time and the encoded parameter tag.
     */
    private static final String FIELDS = "id,ysq_status,ysq_proc_ver,ysq_proc_fid,ysq_sch_type,ysq_exec_robots_no_tag,ysq_kd_jobid,"
            + "ysq_kd_planid,ysq_schedule_command,ysq_schedule_time,ysq_schedule_expre,ysq_sch_expre_desc,ysq_next_exe_time,ysq_sch_param_tag";

    /**
     * The file parameter inv has ItemPos 2 and path has 1. The dialog shows path first, while the
     * stored tag keeps inv at index 0, so stored order follows this tag, not the display order.
     */
    private static final String PARAMS = "[{\"Name\":\"inv\",\"Type\":\"file\",\"Desc\":\"发票\",\"IsEmpty\":\"0\",\"Value\":\"\",\"FileExtName\":\"xlsx\",\"ItemPos\":\"2\"},"
            + "{\"Name\":\"path\",\"Type\":\"string\",\"Desc\":\"路径\",\"IsEmpty\":\"1\",\"Value\":\"\",\"ItemPos\":\"1\"}]";

    /**
     * The id of version 1.0.1, which a "latest" schedule is expected to resolve to in
     * ysq_proc_fid.
     */
    private long ver101;

    private void process(String params) {
        save("ysq_rpa_process", "ysq_proc_code", "P_INV", "ysq_proc_name", "发票", "ysq_proc_ver", "1.0.1", "ysq_proc_type", "common", "org", org);
        // Version 1.0.0 carries no parameters; only 1.0.1 gets the given tag.
        save("ysq_rpa_process_ver", "ysq_proc_code", "P_INV", "ysq_proc_name", "发票", "ysq_proc_ver", "1.0.0", "org", org);
        ver101 = save("ysq_rpa_process_ver", "ysq_proc_code", "P_INV", "ysq_proc_name", "发票", "ysq_proc_ver", "1.0.1", "org", org,
                "ysq_param_tag", params).getLong("id");
    }

    /** A new schedule bill of P_INV for every robot, with the given version and mode fields. */
    private FormView fill(String name, String ver, Object... modeFields) {
        // A null id opens a new, empty schedule bill.
        FormView bill = Host.openBill("ysq_process_schedule", null, null);
        bill.setValue("ysq_sch_name", name);
        bill.setValue("ysq_proc_code", "P_INV");
        bill.setValue("ysq_proc_ver", ver);
        // "-deptall-" is stored unchanged as the schedule's robot tag.
        bill.setValue("ysq_exec_robots_no_sel", "-deptall-");
        // modeFields is read as key, value pairs; an odd count makes the last read go past the
        // array.
        for (int i = 0; i < modeFields.length; i += 2) {
            bill.setValue((String) modeFields[i], modeFields[i + 1]);
        }
        return bill;
    }

    private DynamicObject stored(String name) {
        // Returns null when no schedule has that name; the parameter test relies on this to show
        // that a refused save stored nothing.
        return QueryServiceHelper.queryOne("ysq_process_schedule", FIELDS, new QFilter[]{new QFilter("ysq_sch_name", "=", name)});
    }

    private int count(String entity) {
        return QueryServiceHelper.query(entity, "id", null).size();
    }

    @Test
    void aScheduleEveryThirtyMinutesGetsItsSchedulerJobAndPlan() {
        process(null);
        Date before = new Date();
        fill("发票每半小时", "latest", "ysq_schedule_mode", "min", "ysq_min_split", 30).click("ysq_btn_save");

        DynamicObject sch = stored("发票每半小时");
        assertEquals("yes", sch.getString("ysq_status"));
        assertEquals("common", sch.getString("ysq_sch_type"));
        assertEquals("latest", sch.getString("ysq_proc_ver"));
        assertEquals(ver101, sch.getLong("ysq_proc_fid"));
        assertEquals("-deptall-", sch.getString("ysq_exec_robots_no_tag"));
        assertEquals("0 0/30 * * * ?", sch.getString("ysq_schedule_expre"));
        assertEquals("每隔30分钟执行一次", sch.getString("ysq_sch_expre_desc"));
        Date next = sch.getDate("ysq_next_exe_time");
        // The next run lies after the moment before saving, at most 30 minutes later, and on a
        // 30-minute boundary of epoch milliseconds.
        assertTrue(next.after(before) && next.getTime() - before.getTime() <= 30 * 60_000L && next.getTime() % (30 * 60_000L) == 0);

        DynamicObject plan = QueryServiceHelper.queryOne("sch_schedule", "id,job,cron,status", null);
        assertEquals(sch.getLong("ysq_kd_planid"), plan.getLong("id"));
        assertEquals(sch.getLong("ysq_kd_jobid"), plan.getLong("job"));
        assertEquals("0 0/30 * * * ?", plan.getString("cron"));
        // One enabled scheduler job whose JSON params carry the schedule's id under schId.
        List<DynamicObject> jobs = Host.enabledScheduleJobs();
        assertEquals(1, jobs.size());
        assertEquals(sch.getLong("id"), JSONObject.parseObject(jobs.get(0).getString("params")).getLongValue("schId"));

        // Running the scheduler job creates a pending job tied to the schedule. "latest" is
        // resolved to the concrete version 1.0.1.
        Host.runScheduleJob(jobs.get(0).get("id"));
        DynamicObject job = QueryServiceHelper.queryOne("ysq_rpa_job", "ysq_sch_fid,ysq_status,ysq_proc_ver", null);
        assertEquals(sch.getLong("id"), job.getLong("ysq_sch_fid"));
        assertEquals("pending", job.getString("ysq_status"));
        assertEquals("1.0.1", job.getString("ysq_proc_ver"));
    }

    @Test
    void everyModeGivesItsCronAndComesBackOnTheBill() {
        process(null);
        // Each case is: name, expected cron, expected description, mode, then field/value pairs.
        // The time-mode cron and description are regexes because they hold the current date.
        Object[][] cases = {
                {"按小时", "0 15 0/2 * * ?", "每隔2小时执行一次，在第15分钟", "hour", "ysq_hour_split", 2, "ysq_min_split", 15},
                {"按天", "0 0 9 * * ?", "每天09:00执行", "day", "ysq_sch_time", 9 * 3600},
                {"按周", "0 30 8 ? * MON,WED", "每周一、周三 08:30执行", "week", "ysq_sch_time", 8 * 3600 + 1800, "ysq_week", ",1,3,"},
                {"按月", "0 0 18 15 3,6 ?", "每年3月、6月的15日 18:00执行", "month", "ysq_sch_time", 18 * 3600, "ysq_month_selm", ",3,6,",
                        "ysq_month_seld", ",15,"},
                {"按表达式", "0 0 12 ? * FRI", "按Cron表达式执行：0 0 12 ? * FRI", "cron", "ysq_schedule_expre", "0 0 12 ? * FRI"},
                {"一次", "0 0 7 \\d+ \\d+ \\? \\d{4}", "在\\d{4}-\\d\\d-\\d\\d 07:00执行一次", "time", "ysq_sch_time", 7 * 3600}};
        for (Object[] c : cases) {
            // Makes "ysq_schedule_mode" followed by c[3..]. For the hour case, 9 entries give 7:
            // mode key, "hour", and the two split pairs.
            Object[] fields = new Object[c.length - 2];
            fields[0] = "ysq_schedule_mode";
            System.arraycopy(c, 3, fields, 1, c.length - 3);
            FormView bill = fill((String) c[0], "1.0.0", fields);
            bill.click("ysq_btn_save");
            DynamicObject sch = stored((String) c[0]);
            for (int i = 1; i <= 2; i++) {
                String value = sch.getString(i == 1 ? "ysq_schedule_expre" : "ysq_sch_expre_desc");
                // Exact match, or a regex match for the time case only.
                assertTrue(value.equals(c[i]) || "time".equals(c[3]) && value.matches((String) c[i]), value);
            }

            FormView again = Host.openBill("ysq_process_schedule", sch.get("id"), null);
            for (int i = 4; i < c.length; i += 2) {
                // Values compare as strings; times are seconds of the day, so 9 * 3600 is 09:00.
                assertEquals(String.valueOf(c[i + 1]), String.valueOf(again.getModel().getValue((String) c[i])), (String) c[i]);
                // the bill shows no time field in "time" mode (ScheduleEditPlugin.initSchModelSels)
                assertEquals("time".equals(c[3]) ? Boolean.FALSE : Boolean.TRUE, again.getVisible((String) c[i]), (String) c[i]);
            }
        }
        // Each case saved one schedule, and each schedule has its own enabled scheduler job.
        assertEquals(cases.length, Host.enabledScheduleJobs().size());
    }

    @Test
    void wrongSettingsAreRefused() {
        process(null);
        // A valid schedule named "发票" is saved first so the duplicate-name case has something to
        // collide with.
        fill("发票", "latest", "ysq_schedule_mode", "min", "ysq_min_split", 30).click("ysq_btn_save");
        Object[][] cases = {
                {"请选择候选机器人。", "ysq_exec_robots_no_sel", "2"},
                {"调度时间设置格式错误，请重新设置。", "ysq_schedule_mode", "cron"},
                {"调度表达式解析错误，请重新设置。", "ysq_schedule_mode", "cron", "ysq_schedule_expre", "0 0 25 * * ?"},
                {"\"调度失效时间\"不得早于\"调度生效时间\"。", "ysq_start_time", new Date(), "ysq_end_time", new Date(0)},
                {"调度名称已存在。", "ysq_sch_name", "发票"}};
        for (Object[] c : cases) {
            // Each case starts from a valid bill and overrides only its own fields. The asserted
            // message is then caused by that override alone.
            FormView bill = fill("发票2", "latest", "ysq_schedule_mode", "min", "ysq_min_split", 30);
            for (int i = 1; i < c.length; i += 2) {
                bill.setValue((String) c[i], c[i + 1]);
            }
            bill.click("ysq_btn_save");
            // Only the newest message is compared, since earlier messages may come from fill.
            assertEquals(List.of(c[0]), bill.getMessages().subList(bill.getMessages().size() - 1, bill.getMessages().size()));
        }
        // Every case was refused, so only the first schedule and its single scheduler job exist.
        assertEquals(1, count("ysq_process_schedule"));
        assertEquals(1, count("sch_job"));
    }

    @Test
    void changingTheTimeReplacesTheSchedulerJob() {
        process(null);
        fill("发票", "latest", "ysq_schedule_mode", "min", "ysq_min_split", 30).click("ysq_btn_save");
        DynamicObject first = stored("发票");

        FormView same = Host.openBill("ysq_process_schedule", first.get("id"), null);
        assertEquals(30, same.getModel().getValue("ysq_min_split"));
        same.click("ysq_btn_save");
        // Saving without changes keeps the same scheduler job id.
        assertEquals(first.getLong("ysq_kd_jobid"), stored("发票").getLong("ysq_kd_jobid"));

        FormView edit = Host.openBill("ysq_process_schedule", first.get("id"), null);
        edit.setValue("ysq_min_split", 15);
        edit.click("ysq_btn_save");
        DynamicObject now = stored("发票");
        assertEquals("0 0/15 * * * ?", now.getString("ysq_schedule_expre"));
        // A new split changes the cron and replaces the scheduler job. Still one schedule, one
        // enabled job (the new one) and one plan row.
        assertNotEquals(first.getLong("ysq_kd_jobid"), now.getLong("ysq_kd_jobid"));
        assertEquals(1, count("ysq_process_schedule"));
        List<DynamicObject> jobs = Host.enabledScheduleJobs();
        assertEquals(1, jobs.size());
        assertEquals(now.getLong("ysq_kd_jobid"), jobs.get(0).getLong("id"));
        assertEquals(1, count("sch_schedule"));
    }

    @Test
    void changingVersionOrRobotsOffersToCancelThePendingJobs() {
        process(null);
        robot("PC-001", "财务1号");
        fill("发票", "1.0.0", "ysq_schedule_mode", "min", "ysq_min_split", 30).click("ysq_btn_save");
        Object id = stored("发票").get("id");
        save("ysq_rpa_job", "ysq_sch_fid", id, "ysq_job_no", "J1", "ysq_status", "pending");

        FormView timeOnly = Host.openBill("ysq_process_schedule", id, null);
        timeOnly.setValue("ysq_min_split", 20);
        timeOnly.click("ysq_btn_save");
        // A change of time alone asks nothing, even with a pending job.
        assertTrue(timeOnly.getConfirms().isEmpty());

        FormView edit = Host.openBill("ysq_process_schedule", id, null);
        edit.setValue("ysq_proc_ver", "1.0.1");
        edit.click("ysq_btn_save");
        assertEquals("该调度已产生等待运行的任务，是否要取消原有任务，产生新的调度任务。", edit.getConfirms().get(0).getMessage());
        // Answering No abandons the save, so the stored version stays 1.0.0.
        edit.answerConfirm(MessageBoxResult.No);
        assertEquals("1.0.0", stored("发票").getString("ysq_proc_ver"));

        edit.setValue("ysq_exec_robots_no_sel", "2");
        edit.setValue("ysq_robots_sel", "PC-001");
        edit.click("ysq_btn_save");
        // Confirms accumulate on the view: the earlier version prompt plus this one for the robot
        // change.
        assertEquals(2, edit.getConfirms().size());
        edit.answerConfirm(MessageBoxResult.Yes);
        DynamicObject sch = stored("发票");
        assertEquals("1.0.1", sch.getString("ysq_proc_ver"));
        // Selection "2" with a chosen robot stores that robot's number wrapped in dashes.
        assertEquals("-PC-001-", sch.getString("ysq_exec_robots_no_tag"));
        // The confirmed save only marks the job. The task run here is what sets it to cancelled.
        new JobStatusChangeTask().doTask();
        assertEquals("cancelled", QueryServiceHelper.queryOne("ysq_rpa_job", "ysq_status", null).getString("ysq_status"));
    }

    @Test
    void confirmingAnEditWithWrongTimeSettingsKeepsThePendingJobs() {
        process(null);
        fill("发票", "1.0.0", "ysq_schedule_mode", "min", "ysq_min_split", 30).click("ysq_btn_save");
        Object id = stored("发票").get("id");
        save("ysq_rpa_job", "ysq_sch_fid", id, "ysq_job_no", "J1", "ysq_status", "pending");

        FormView edit = Host.openBill("ysq_process_schedule", id, null);
        edit.setValue("ysq_proc_ver", "1.0.1");
        edit.setValue("ysq_schedule_mode", "cron");
        edit.setValue("ysq_schedule_expre", "0 0 25 * * ?");
        edit.click("ysq_btn_save");
        // Yes is given, but the bad expression then refuses the save. Neither the version change
        // nor the cancelling is applied.
        edit.answerConfirm(MessageBoxResult.Yes);
        assertTrue(edit.getMessages().contains("调度表达式解析错误，请重新设置。"));
        new JobStatusChangeTask().doTask();
        assertEquals("pending", QueryServiceHelper.queryOne("ysq_rpa_job", "ysq_status", null).getString("ysq_status"));
        assertEquals("1.0.0", stored("发票").getString("ysq_proc_ver"));
    }

    @Test
    void runParametersAreFilledInTheDialogWithAFile() {
        process(PARAMS);
        // Version 1.0.1 has parameters, so the bill shows the parameter button and needs the
        // dialog filled before a save.
        FormView bill = fill("发票每天", "1.0.1", "ysq_schedule_mode", "day", "ysq_sch_time", 9 * 3600);
        assertEquals(Boolean.TRUE, bill.getVisible("ysq_param_save"));
        bill.click("ysq_btn_save");
        assertEquals("请点击“运行参数修改”，填写好运行参数后再保存调度。", bill.getMessages().get(bill.getMessages().size() - 1));
        assertNull(stored("发票每天"));

        // The dialog builds one field per parameter, each keyed by the user prefix and the
        // parameter Name.
        bill.click("ysq_param_save");
        FormView dialog = bill.lastShownForm();
        String key = user + "_";
        List<?> fields = (List<?>) dialog.getCustomControlMetas().get(0).get("items");
        assertEquals(key + "path", ((Map<?, ?>) fields.get(0)).get("key"));
        dialog.setValue(key + "path", "D:/inv");
        // Clicking a file field opens the upload form rather than editing a value.
        dialog.click(key + "inv");
        FormView upload = dialog.lastShownForm();
        assertEquals("ysq_rpa_sch_param_set", upload.getFormShowParameter().getFormId());
        upload.upload("ysq_file_upload", "发票.xlsx", new byte[]{1, 2, 3});
        upload.click("btnok");
        // After the upload, the dialog holds the file name in the "_name" field and a link in the
        // "_url" hyperlink.
        assertEquals("发票.xlsx", dialog.getModel().getDataEntity().getString(key + "inv_name"));
        assertNotEquals(null, ((Hyperlink) dialog.getControl(key + "inv_url")).getUrl());
        dialog.click("btnok");
        assertTrue(dialog.isClosed());

        bill.click("ysq_btn_save");
        DynamicObject sch = stored("发票每天");
        // The tag is base64 JSON; index 0 is inv because stored order follows the version's tag.
        JSONArray params = JSONArray.parseArray(IsearchFileUtils.base64ToParams(sch.getString("ysq_sch_param_tag")));
        Map<String, Object> file = params.getJSONObject(0);
        assertEquals("inv", file.get("Name"));
        assertEquals("D:/inv", params.getJSONObject(1).get("Value"));
        // The uploaded file is attached to the schedule under the parameter name. Its url ends
        // with the URL-encoded Value stored for inv.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_process_schedule", sch.get("id"), "inv");
        assertEquals(1, attachments.size());
        assertEquals("发票.xlsx", attachments.get(0).get("name"));
        assertTrue(String.valueOf(attachments.get(0).get("url")).endsWith(URLEncoder.encode(String.valueOf(file.get("Value")), StandardCharsets.UTF_8)));

        // Reopening the bill and the dialog restores both the text value and the file name from
        // the saved schedule.
        FormView again = Host.openBill("ysq_process_schedule", sch.get("id"), null);
        again.click("ysq_param_save");
        DynamicObject shown = again.lastShownForm().getModel().getDataEntity();
        assertEquals("D:/inv", shown.getString(key + "path"));
        assertEquals("发票.xlsx", shown.getString(key + "inv_name"));
        assertFalse(again.lastShownForm().isClosed());
    }

    @Test
    void manyParametersWithAndWithoutPositionsOpenNumberedFirstInOrder() {
        StringBuilder params = new StringBuilder("[");
        for (int i = 0; i < 32; i++) {
            params.append(i == 0 ? "" : ",").append("{\"Name\":\"p").append(i)
                    .append("\",\"Type\":\"string\",\"Desc\":\"p\",\"IsEmpty\":\"1\",\"Value\":\"\",\"ItemPos\":\"").append(i % 2 == 0 ? "" : i).append("\"}");
        }
        process(params + "]");
        // With no mode fields, the bill keeps its default mode; only the dialog layout is checked.
        FormView bill = fill("多参数", "1.0.1");
        bill.click("ysq_param_save");
        List<?> fields = (List<?>) bill.lastShownForm().getCustomControlMetas().get(0).get("items");
        // Odd p<i> carry ItemPos i and come first in order (p1 … p31). The even ones follow in
        // input order, starting with p0 at index 16.
        assertEquals(user + "_p1", ((Map<?, ?>) fields.get(0)).get("key"));
        assertEquals(user + "_p31", ((Map<?, ?>) fields.get(15)).get("key"));
        assertEquals(user + "_p0", ((Map<?, ?>) fields.get(16)).get("key"));
    }

    @Test
    void aSecondParameterDialogLeavesTheFirstOnesUploadButtonWorking() {
        process(PARAMS);
        // A second version whose parameter is renamed to pay, so the two dialogs build different
        // file fields.
        save("ysq_rpa_process_ver", "ysq_proc_code", "P_INV", "ysq_proc_ver", "1.0.2", "org", org, "ysq_param_tag", PARAMS.replace("inv", "pay"));
        FormView first = fill("发票", "1.0.1");
        first.click("ysq_param_save");
        FormView dialog = first.lastShownForm();
        FormView second = fill("付款", "1.0.2");
        second.click("ysq_param_save");

        // After the second bill opens its dialog, the first dialog's file field still opens its
        // own upload form.
        dialog.click(user + "_inv");
        assertEquals("ysq_rpa_sch_param_set", dialog.lastShownForm().getFormShowParameter().getFormId());
    }
}
