/*
 * Drives the my-apps screens through the Host harness. Each test seeds rows with save, mostly
 * through importedApp and sometimes freeStandardRobot, then opens the app card, the my-apps list
 * or a form, clicks controls, and asserts the messages, labels, stored rows and forms shown.
 * runOncePage rebuilds the parameters a passing licence check would hand over, so tests can reach
 * the run-once page even though the licence is refused here. The progress tests change a job's
 * status by hand between pollProgress calls, so each assertion depends on that order of saves and
 * polls.
 */
package ysq.rpac.rpamc.plugin.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.constant.YsqAppMineConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;

/** My apps: the app card and its gates, running an app once, scheduling it, its jobs. */
class AppRunJobsTest extends HostTestBase {
    /**
     * Shares the process code with AppCenterJobsTest, so the rows seeded here describe the same
     * app as that test's centre data.
     */
    private static final String CCB = AppCenterJobsTest.CCB;
    /**
     * One required text parameter: with IsEmpty "1" and an empty Value, the run-once save is
     * refused until the field is filled. ItemPos "1" puts it first on the form.
     */
    private static final String INPUTS = "[{\"Name\":\"month\",\"Type\":\"text\",\"Desc\":\"月份\",\"IsEmpty\":\"1\",\"ItemPos\":\"1\",\"Value\":\"\"}]";

    /** An imported app as the import leaves it: centre row, my-app row, standard process and version. */
    private long importedApp(String status, String params) {
        // The centre row's version is later than the my-app row's, which is the gap behind the
        // single update tag the card test expects.
        save("ysq_app_center", "ysq_proc_code", CCB, "ysq_app_name", "建行回单下载", "ysq_last_version", "1.0.2.0",
                "ysq_app_permit_code", "RPA_APP_CCB", "ysq_app_product_type", "1");
        // The licence status starts at "1"; the card test later reads it back as "0". The
        // createtime feeds the start-time label, which shows only the date part.
        long mine = save("ysq_app_mine", "ysq_proc_code", CCB, "ysq_app_name", "建行回单下载", "ysq_status", status,
                "ysq_last_version", "1.0.1.0", "ysq_app_run_type", "2", "ysq_lic_status", "1", "ysq_app_explain", "下载建行回单",
                "ysq_app_use_help_tag", AppCenterJobsTest.HELP, "createtime", java.sql.Timestamp.valueOf("2024-05-01 10:00:00")).getLong("id");
        // The process row's id becomes the version row's ysq_proc_fid, which links the two.
        long proc = save("ysq_rpa_process", "ysq_proc_code", CCB, "ysq_proc_name", "建行回单下载", "ysq_proc_ver", "1.0.1.0",
                "ysq_proc_type", "standard", "ysq_work_status", "release", "ysq_param_tag", params).getLong("id");
        // runOncePage reads this version row by process code. Its ysq_param_tag decides which
        // parameter fields the run-once and schedule forms build, and a null tag hides the
        // parameter area.
        save("ysq_rpa_process_ver", "ysq_proc_code", CCB, "ysq_proc_name", "建行回单下载", "ysq_proc_ver", "1.0.1.0", "ysq_proc_fid", proc,
                "ysq_param_tag", params, "ysq_proc_file", "/doc/ipkg/a.ipkg", "org", org, "ysq_is_activity", "yes");
        return mine;
    }

    /** A free standard robot, as a licensed standard-robot login (refused here) would leave it. */
    private void freeStandardRobot(String agentNo) {
        // A "free" status makes this robot available to a run-once save. Its user domain is what
        // the page shows as the run host once a job's current robot is "-PC001-".
        save("ysq_rpa_agent", "ysq_agent_no", agentNo, "ysq_agent_alias", "标准机器人", "ysq_agent_type", "standardRobot",
                "ysq_data_status", "free", "org", org, "ysq_user_domain", "WIN-01", "ysq_comm_token", "tok-" + agentNo);
    }

    /** The run-once page as the my-apps row click opens it once its licence check passes. */
    private FormView runOncePage() {
        // Each queryOne below matches on this code and expects a single row; importedApp saves
        // exactly one row per entity.
        QFilter code = new QFilter("ysq_proc_code", "=", CCB);
        Map<String, Object> params = new HashMap<>();
        params.put("ysq_rpa_process_ver", QueryServiceHelper.queryOne("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{code}));
        params.put("ysq_app_mine", QueryServiceHelper.queryOne("ysq_app_mine", YsqAppMineConstant.selAllFileds(), new QFilter[]{code}));
        return Host.openForm("ysq_app_schedule_one", params);
    }

    /**
     * Reads the name of each control added to the container at runtime. This is how the
     * dynamically built tags are checked.
     */
    private static List<String> texts(Container c) {
        List<String> out = new ArrayList<>();
        c.getAddedControls().forEach(m -> out.add(String.valueOf(m.get("name"))));
        return out;
    }

    /**
     * The first half uses an app that is not yet imported. The second half switches the same row
     * to Activated and checks the licence gate.
     */
    @Test
    void theCardShowsTheAppAndGatesItsButtonsOnImportAndLicence() {
        long id = importedApp("noActivated", INPUTS);
        FormView card = Host.openBill("ysq_app_mine", id, null);
        // Opening the card of an app that is not imported posts exactly one message and hides the
        // download button.
        assertEquals(List.of("应用未导入，请查看“更多内容”下载应用包并导入。"), card.getMessages());
        assertFalse(card.getVisible("ysq_down_app"));
        assertEquals("建行回单下载", ((Label) card.getControl("ysq_label_app_name")).getText());
        assertEquals("当前版本：1.0.1.0", ((Label) card.getControl("ysq_label_current_version")).getText());
        assertEquals("启用时间：2024-05-01", ((Label) card.getControl("ysq_label_start_time")).getText());
        assertEquals(List.of("有更新"), texts(card.getControl("ysq_flex_title")));
        // The bullet items come from the help tag that importedApp copies from
        // AppCenterJobsTest.HELP.
        assertEquals(List.of("• 多账号", "• 自定义日期"), texts(card.getControl("ysq_flex_char_mine")));
        assertEquals("http://docs.example/ccb", ((Hyperlink) card.getControl("ysq_hyper_app")).getUrl());
        card.itemClick("ysq_btn_sch_one");
        // Index 1, because the message posted on open sits at index 0.
        assertEquals("请先导入应用。", card.getMessages().get(1));

        // Passing "id" to save rewrites the existing my-app row instead of adding a new one, so
        // the card reopens on the same app.
        save("ysq_app_mine", "id", id, "ysq_status", "Activated");
        card = Host.openBill("ysq_app_mine", id, null);
        // With no licence present, each of the three buttons is refused with the same message. The
        // result is three messages, no shown form and no download.
        for (String button : new String[]{"ysq_btn_schedule", "ysq_btn_sch_one", "ysq_down_app"}) {
            card.itemClick(button);
        }
        assertEquals(List.of("应用已过期。", "应用已过期。", "应用已过期。"), card.getMessages());
        assertTrue(card.getShownForms().isEmpty() && card.getDownloads().isEmpty());
        // The card's licence check writes status "0" back to the my-app row.
        assertEquals("0", QueryServiceHelper.queryOne("ysq_app_mine", "ysq_lic_status", null).getString("ysq_lic_status"));

        // Import is not behind the licence gate. It hands the process code to the form it opens.
        card.itemClick("ysq_import_app");
        assertEquals(CCB, card.lastShownForm().getFormShowParameter().getCustomParam("procCode"));
    }

    /**
     * Collects log rows in the order the page shows them; the assertions below show newest first.
     */
    private static List<String> logRows(FormView page) {
        List<String> out = new ArrayList<>();
        page.getModel().getEntryEntity("ysq_entryentity").forEach(r -> out.add(r.getString("ysq_log_content")));
        return out;
    }

    @Test
    void runningOnceIsRefusedByTheLicenceAndBehindItQueuesAPendingJobAndShowsItsProgressAndLog() {
        importedApp("Activated", INPUTS);
        ListView myApps = Host.openList("ysq_app_mine", null);
        // The row click is refused on the licence, so the test opens the page directly through
        // runOncePage.
        myApps.clickRow(0);
        assertEquals(List.of("无建行回单下载应用许可，请联系您的管理员处理。"), myApps.getMessages());
        assertTrue(myApps.getShownForms().isEmpty());

        FormView page = runOncePage();
        assertEquals("建行回单下载", ((Label) page.getControl("ysq_label_app_name")).getText());
        assertEquals("当前版本:1.0.1.0", ((Label) page.getControl("ysq_label_current_version")).getText());
        // The first save is refused because no robot is free yet and no standard-robot seat is
        // licensed.
        page.click("ysq_btn_save");
        // no free standard robot, and no standard-robot seat is licensed to start one
        assertEquals(List.of("无空闲机器人，请等待机器人空闲时再试。可前往“终端管理”查看机器人。"), page.getMessages());
        freeStandardRobot("PC001");
        page.click("ysq_btn_save");
        // Index 1, because the robot refusal is index 0. With a robot available, the empty
        // required parameter is now what blocks the save.
        assertEquals("请填写好必填运行参数后再执行。", page.getMessages().get(1));
        // Each parameter field's key is the user prefix, an underscore and the parameter's Name.
        page.setValue(user + "_month", "2024-05");
        page.click("ysq_btn_save");
        // Still two messages, so the third save added none and went through.
        assertEquals(2, page.getMessages().size(), page.getMessages().toString());

        // Called with no filter: the save above created the only job row.
        DynamicObject job = QueryServiceHelper.queryOne("ysq_rpa_job", "id,ysq_status,ysq_proc_ver,ysq_exec_robots_no,ysq_priority,ysq_parameter,ysq_com_job_type", null);
        // The page keeps the queued job's id in ysq_fid; later polls follow that job.
        assertEquals(page.getModel().getValue("ysq_fid"), job.getLong("id"));
        assertEquals("pending", job.getString("ysq_status"));
        assertEquals("1.0.1.0", job.getString("ysq_proc_ver"));
        assertEquals("-default-", job.getString("ysq_exec_robots_no"));
        assertEquals("higher", job.getString("ysq_priority"));
        // The job stores its parameters base64-encoded, so they are decoded before the typed value
        // is checked.
        String param = ysq.rpac.rpamc.common.utils.IsearchFileUtils.base64ToParams(job.getString("ysq_parameter"));
        assertTrue(param.contains("\"Value\":\"2024-05\""), param);
        // Save stays disabled while the job is in progress and is enabled again only on the
        // finishing poll below.
        assertFalse(page.getEnable("ysq_btn_save"));
        assertEquals("进行中...", page.pollProgress("ysq_progressbarap").getText());
        assertEquals(List.of("任务等待机器人运行。"), logRows(page));

        long id = job.getLong("id");
        // The current robot number is wrapped in dashes, and "-PC001-" matches the robot saved
        // earlier. The next poll then names that robot's host.
        save("ysq_rpa_job", "id", id, "ysq_status", "running", "ysq_start_time", new java.util.Date(), "ysq_curr_robot_no", "-PC001-");
        page.pollProgress("ysq_progressbarap");
        assertEquals("运行主机：WIN-01", ((Label) page.getControl("ysq_run_agent")).getText());
        // Log rows are matched to the job by its job number, which is read back from the job row.
        save("ysq_ueba_log", "ysq_job_no", QueryServiceHelper.queryOne("ysq_rpa_job", "ysq_job_no", null).getString("ysq_job_no"),
                "ysq_log_time", new java.util.Date(), "ysq_message_tag", "登录网银");
        // After success, the first poll only adds the end log line. A second poll is needed to get
        // the finished event at 100 and re-enable save.
        save("ysq_rpa_job", "id", id, "ysq_status", "success", "ysq_end_time", new java.util.Date());
        page.pollProgress("ysq_progressbarap");
        assertEquals(List.of("任务运行结束。", "登录网银", "任务开始运行", "任务等待机器人运行。"), logRows(page));
        kd.bos.form.control.events.ProgressEvent done = page.pollProgress("ysq_progressbarap");
        assertEquals("任务结束", done.getText());
        assertEquals(100, done.getProgress());
        assertTrue(page.getEnable("ysq_btn_save"));
    }

    @Test
    void behindTheRefusedRobotSeatTheWaitPopupStartsTheClientAndRunsTheAppWhenARobotIsFree() throws Exception {
        importedApp("Activated", INPUTS);
        // Binds an ephemeral loopback port and closes the socket at once, leaving a port number
        // that nothing listens on.
        int closedPort;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        // the platform's own login API, which nothing serves here
        kd.bos.context.RequestContext.get().setClientFullContextPath("http://127.0.0.1:" + closedPort + "/ierp/");
        FormView page = runOncePage();
        page.setValue(user + "_month", "2024-05");
        page.click("ysq_btn_save");
        // The save is refused on the robot check as in the previous test. The popup it would open
        // is built by hand below.
        assertEquals(List.of("无空闲机器人，请等待机器人空闲时再试。可前往“终端管理”查看机器人。"), page.getMessages());

        // what the save opens when a standard-robot seat is free
        kd.bos.form.FormShowParameter wait = new kd.bos.form.FormShowParameter();
        // The close callback targets the page's first plugin with the action the save would use.
        // Closing the popup therefore runs the page's queueing logic.
        wait.setFormId("ysq_app_sch_one_pop");
        wait.setCloseCallBack(new kd.bos.form.CloseCallBack(page.getPlugins().get(0), "ysq_close_back_sch"));
        page.showForm(wait);
        FormView pop = page.lastShownForm();
        // Confirming the popup starts the client: its title switches and it opens a launcher URL.
        pop.click("btnok");
        assertEquals("启动中", ((Label) pop.getControl("ysq_title")).getText());
        // The launcher URL carries the server path set above, a null token, the request's account
        // id and an empty phone.
        assertEquals("ISRPAStdRobotLauncher:// -server http://127.0.0.1:" + closedPort + "/ierp/ -token null -accountId "
                + kd.bos.context.RequestContext.get().getAccountId() + " -phone ", pop.getOpenedUrls().get(0));
        // With no free robot the popup reports 10 and stays open.
        assertEquals(10, pop.pollProgress("ysq_progress_start").getProgress());
        assertFalse(pop.isClosed());

        freeStandardRobot("PC001");
        // Once a free robot exists, the next poll reaches 100 and closes the popup. The close
        // callback then queues the pending job on the page.
        assertEquals(100, pop.pollProgress("ysq_progress_start").getProgress());
        assertTrue(pop.isClosed());
        assertEquals("pending", QueryServiceHelper.queryOne("ysq_rpa_job", "ysq_status", null).getString("ysq_status"));
        page.pollProgress("ysq_progressbarap");
        assertEquals(List.of("任务等待机器人运行。"), logRows(page));
    }

    @Test
    void schedulingIsRefusedWithoutARobotLicenceAndTheNewAndEditFormsOpenBehindIt() {
        importedApp("Activated", INPUTS);
        // The proc code differs from the app's, yet the new form still names its schedule with the
        // next number after this row.
        save("ysq_process_schedule", "ysq_sch_name", "建行回单下载调度计划1", "ysq_proc_code", "other");
        FormView page = runOncePage();
        page.click("ysq_btn_sch_list");
        ListView schedules = (ListView) page.lastShownForm();
        assertEquals(CCB, schedules.getFormShowParameter().getCustomParam("app-proCode"));
        schedules.itemClick("ysq_btn_app_add");
        // The add button is refused for lack of a robot licence; the test then opens the form with
        // the list's custom parameters.
        assertEquals(List.of("无机器人许可，请先购买机器人许可并安装程序后使用。"), schedules.getMessages());

        // the new-schedule form the add button opens for the app once a robot licence exists
        FormView form = Host.openForm("ysq_app_schedule", schedules.getFormShowParameter().getCustomParams());
        assertEquals("建行回单下载调度计划2", form.getModel().getValue("ysq_sch_name"));
        // A new schedule defaults to every robot ("-default-") and minute mode.
        assertEquals("-default-", form.getModel().getValue("ysq_exec_robots_no_sel"));
        assertEquals("min", form.getModel().getValue("ysq_schedule_mode"));
        assertEquals("当前版本:1.0.1.0", ((Label) form.getControl("ysq_label_current_version")).getText());
        form.setValue(user + "_month", "2024-05");
        form.click("ysq_btn_save");
        assertEquals(List.of("无机器人许可，请先购买机器人许可并安装程序后使用。"), form.getMessages());
        // Only the seeded schedule remains, so the refused save wrote nothing.
        assertEquals(1, QueryServiceHelper.query("ysq_process_schedule", "id", null).size());

        // a schedule of the app, as a licensed save leaves it, opens for editing with its values
        String saved = INPUTS.replace("\"Value\":\"\"", "\"Value\":\"2024-06\"");
        // The stored expression runs every 5 minutes in minute mode, matching command "5". The
        // parameter tag holds the saved value base64-encoded, as a licensed save would store it.
        long id = save("ysq_process_schedule", "ysq_sch_name", "建行月度下载", "ysq_proc_code", CCB, "ysq_schedule_mode", "min",
                "ysq_schedule_command", "5", "ysq_schedule_expre", "0 0/5 * * * ?", "ysq_exec_robots_no_sel", "-default-",
                "ysq_sch_job_nums", 2, "ysq_sch_param_tag", ysq.rpac.rpamc.common.utils.IsearchFileUtils.paramsBase64(saved)).getLong("id");
        FormView edit = Host.openForm("ysq_app_schedule", Map.of("id", id));
        assertEquals("建行月度下载", edit.getModel().getValue("ysq_sch_name"));
        // The minute split field is restored from the stored command.
        assertEquals(5, edit.getModel().getValue("ysq_min_split"));
        assertEquals(2, edit.getModel().getValue("ysq_sch_job_nums"));
        // The parameter field is filled from the decoded schedule tag, not from the version's
        // empty default.
        assertEquals("2024-06", edit.getModel().getValue(user + "_month"));
        edit.click("ysq_btn_save");
        assertEquals(List.of("无机器人许可，请先购买机器人许可并安装程序后使用。"), edit.getMessages());
    }

    @Test
    void behindTheLicenceTheCardsRunOnceAndScheduleButtonsOpenTheirFormsOnTheAppsVersion() {
        long id = importedApp("Activated", INPUTS);
        // what the card's "run once" and "schedule" buttons hand over once the licence check passes
        Map<String, Object> params = new HashMap<>(Map.of("appFid", id + "", "ysq_app_mine", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, "ysq_app_mine")));
        // These are the same parameters the card buttons pass; the current-version label on both
        // forms comes from them.
        params.put("ysq_rpa_process_ver", QueryServiceHelper.queryOne("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{new QFilter("ysq_proc_code", "=", CCB)}));
        for (String form : new String[]{"ysq_app_schedule_one", "ysq_app_schedule"}) {
            assertEquals("当前版本:1.0.1.0", ((Label) Host.openForm(form, params).getControl("ysq_label_current_version")).getText());
        }
    }

    @Test
    void manyParametersWithAndWithoutPositionsOpenNumberedFirstOnTheRunOnceAndScheduleForms() {
        StringBuilder inputs = new StringBuilder("[");
        // Builds 32 parameters: odd i get ItemPos i and even i get an empty ItemPos. That gives 16
        // positioned fields (p1, p3 … p31) and 16 without a position.
        for (int i = 0; i < 32; i++) {
            // Strips the brackets from the one INPUTS entry and renames month to p<i>. Only the
            // Name changes, because the Desc does not contain "month".
            String one = INPUTS.substring(1, INPUTS.length() - 1).replace("month", "p" + i).replace("text", "string");
            inputs.append(i == 0 ? "" : ",").append(one.replace("\"ItemPos\":\"1\"", "\"ItemPos\":\"" + (i % 2 == 0 ? "" : i) + "\""));
        }
        long id = importedApp("Activated", inputs + "]");
        Map<String, Object> params = Map.of("appFid", id + "", "ysq_app_mine", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, "ysq_app_mine"),
                "ysq_rpa_process_ver", QueryServiceHelper.queryOne("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), null));
        for (String form : new String[]{"ysq_app_schedule_one", "ysq_app_schedule"}) {
            List<?> fields = (List<?>) Host.openForm(form, params).getCustomControlMetas().get(0).get("items");
            // Positioned fields come first by position, so p1 is at index 0 and p31 at 15. The
            // unpositioned ones follow in input order, so p0 is at 16.
            assertEquals(List.of(user + "_p1", user + "_p31", user + "_p0"), List.of(((Map<?, ?>) fields.get(0)).get("key"),
                    ((Map<?, ?>) fields.get(15)).get("key"), ((Map<?, ?>) fields.get(16)).get("key")));
        }
    }

    @Test
    void anAppWithoutParametersOpensItsRunOncePageWithTheParameterAreaHidden() {
        // A null parameter tag on the version row hides both the parameter area and the attachment
        // panel.
        importedApp("Activated", null);
        FormView page = runOncePage();
        assertFalse(page.getVisible("ysq_param_flex"));
        assertFalse(page.getVisible("ysq_attachmentpanelap1"));
    }

    @Test
    void anAppsJobListShowsOnlyItsStandardJobs() {
        long id = importedApp("Activated", INPUTS);
        // Of the three jobs, only this one has both the app's code and the standard type. The
        // other two each differ in one of these.
        long job = save("ysq_rpa_job", "ysq_proc_code", CCB, "ysq_job_no", "J-app", "ysq_com_job_type", "standard", "ysq_status", "success").getLong("id");
        save("ysq_rpa_job", "ysq_proc_code", "other_app", "ysq_job_no", "J-other", "ysq_com_job_type", "standard", "ysq_status", "success");
        save("ysq_rpa_job", "ysq_proc_code", CCB, "ysq_job_no", "J-common", "ysq_com_job_type", "common", "ysq_status", "success");
        FormView card = Host.openBill("ysq_app_mine", id, null);
        card.itemClick("ysq_btn_job");
        ListView jobs = (ListView) card.lastShownForm();
        // The job list opened from the card filters on both process code and job type.
        assertEquals(List.of(job), jobs.getRowIds());
    }
}
