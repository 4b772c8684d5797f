/*
 * Opens each home card as a form and checks its labels and charts against seeded rows, and checks
 * the lists its labels open. text reads a label, drill clicks a label and returns the ids shown by
 * the list it opens, and pie flattens a chart to its title and data values. job and at seed jobs
 * at chosen times. Most count tests also seed rows in a second org or of an excluded type, to show
 * which rows each card leaves out. Further tests cover how the storage pie drives the home page
 * warning, the scheduler switch and the client download item.
 */
package ysq.rpac.rpamc.plugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;

/** The home cards: job dashboard, agent, process and schedule cards, licence and storage cards. */
public class HomeCardsTest extends HostTestBase {

    public static String text(FormView card, String label) {
        // The control must be a Label, or the cast fails.
        return ((Label) card.getControl(label)).getText();
    }

    /** Clicks a label of the card and returns the ids the list it opened shows. */
    public static List<Long> drill(FormView card, String label) {
        // A count label works as a link. The list it opens is the most recently shown form, and
        // its row ids come back in list order.
        card.click(label);
        return ((ListView) card.lastShownForm()).getRowIds();
    }

    public static String pie(FormView card, String key) {
        PieChart chart = card.getControl(key);
        // Every pie checked here has exactly one series.
        assertEquals(1, chart.getSeries().size());
        // Joins the title and the series values, for example "80% 8/2" for title 80% and data 8
        // and 2.
        return chart.getTitlePropValues().get("text") + " " + Arrays.stream(chart.getSeries().get(0).getData())
                .map(ItemValue::getValue).map(String::valueOf).collect(Collectors.joining("/"));
    }

    private long job(String status, Date time, long jobOrg, String comType, int seconds) {
        // Saves a job with the fields the dashboard filters on and returns its id.
        return save("ysq_rpa_job", "ysq_status", status, "ysq_job_time", time, "org", jobOrg, "ysq_com_job_type", comType,
                "ysq_run_time_sec", seconds).getLong("id");
    }

    private static Date at(int monthsBack, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // Moves to day 1 before going back whole months so a late day such as the 31st cannot roll
        // into the next month. The day and hour are set afterwards.
        c.set(Calendar.DAY_OF_MONTH, 1);
        // For example, at(3, 15, 10) is 10:00:00.000 on the 15th, three months before the current
        // month.
        c.add(Calendar.MONTH, -monthsBack);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Test
    void dashboardCountsTodaysJobsOfTheOrgAndEachLabelListsThem() {
        Date now = new Date();
        // Five jobs count for today: the org's jobs whose type is plan or 1001. The standard job,
        // the other org's job and the job from three months back are left out.
        long run = job("running", now, org, "plan", 100);
        long ok1 = job("success", now, org, "plan", 3600);
        long ok2 = job("success", now, org, "1001", 3600);
        long fail = job("failed", now, org, "plan", 0);
        long pend = job("pending", now, org, "plan", 0);
        job("success", now, org, "standard", 50);
        job("success", now, Host.addOrg("02", "分公司", null), "plan", 50);
        job("success", at(3, 1, 10), org, "plan", 50);
        FormView card = Host.openForm("ysq_home_job", null);
        // Totals are 5 jobs, 1 running, 2 successful, 1 failed and 1 pending. Run time is 100 +
        // 3600 + 3600 = 7300 s, shown as 2 hours.
        assertEquals("5 1 2 1 1 2小时", text(card, "ysq_label_job_num") + " " + text(card, "ysq_label_job_run") + " "
                + text(card, "ysq_label_job_succ") + " " + text(card, "ysq_label_job_fail") + " " + text(card, "ysq_label_job_pend")
                + " " + text(card, "ysq_label_job_time") + text(card, "ysq_label_time_unit"));
        // The total label lists exactly the five counted jobs.
        assertEquals(List.of(run, ok1, ok2, fail, pend), drill(card, "ysq_label_job_num"));
        assertEquals(List.of(ok1, ok2), drill(card, "ysq_label_job_succ"));
        assertEquals(List.of(pend), drill(card, "ysq_label_job_pend"));
    }

    @Test
    void weekMonthAndAPickedMonthRecountAndTheListShowsTheSameJobs() {
        // Jobs today, twelve months back, on the 1st and 15th three months back, and two months
        // back. Week and month must include today and exclude the older ones.
        long today = job("success", new Date(), org, "plan", 30);
        long old = job("success", at(12, 1, 10), org, "plan", 30);
        long first = job("success", at(3, 1, 10), org, "plan", 30);
        long mid = job("failed", at(3, 15, 10), org, "plan", 20);
        job("success", at(2, 1, 10), org, "plan", 30);
        FormView card = Host.openForm("ysq_home_job", null);
        for (String type : new String[]{"week", "month"}) {
            card.setValue("ysq_datetype", type);
            List<Long> listed = drill(card, "ysq_label_job_num");
            // For each range, the label's count equals the number of jobs its list shows.
            assertEquals(text(card, "ysq_label_job_num"), String.valueOf(listed.size()));
            assertTrue(listed.contains(today) && !listed.contains(old) && !listed.contains(first), type);
        }
        card.setValue("ysq_datetype", "custom");
        // Custom with no date picked counts all five jobs.
        assertEquals(5, drill(card, "ysq_label_job_num").size());
        // Picking the 1st of a month selects that whole month: two jobs, none running, and 30 + 20
        // = 50 s shown in seconds.
        card.setValue("ysq_job_date", at(3, 1, 0));
        assertEquals("2 0 50秒", text(card, "ysq_label_job_num") + " " + text(card, "ysq_label_job_run") + " "
                + text(card, "ysq_label_job_time") + text(card, "ysq_label_time_unit"));
        assertEquals(List.of(first, mid), drill(card, "ysq_label_job_num"));
        assertEquals(List.of(mid), drill(card, "ysq_label_job_fail"));
        // Refresh resets the range to today and clears the picked date, leaving only today's job.
        card.click("ysq_refresh");
        assertEquals("today", card.getModel().getValue("ysq_datetype"));
        assertEquals(null, card.getModel().getValue("ysq_job_date"));
        assertEquals("1", text(card, "ysq_label_job_num"));
    }

    @Test
    void openingTheDashboardSwitchesTheSchedulerOnOnceAProcessVersionExists() {
        // With no process version stored, opening the dashboard writes "false" to the scheduler
        // switch. Once a version exists, opening it again writes "true".
        Host.openForm("ysq_home_job", null);
        QFilter key = new QFilter("ysq_key", "=", "ysq_schedule_status");
        assertEquals("false", QueryServiceHelper.queryOne("ysq_sys_config", "ysq_value", new QFilter[]{key}).getString("ysq_value"));
        save("ysq_rpa_process_ver", "ysq_proc_code", "P_INV", "ysq_proc_ver", "1.0");
        Host.openForm("ysq_home_job", null);
        assertEquals("true", QueryServiceHelper.queryOne("ysq_sys_config", "ysq_value", new QFilter[]{key}).getString("ysq_value"));
    }

    @Test
    void agentCardCountsTheOrgsRobotsByStatusAndListsThem() {
        // Robot, assistant and standardRobot agents are counted. The studio agent and the other
        // org's robot are not.
        long busy = save("ysq_rpa_agent", "ysq_agent_type", "robot", "ysq_data_status", "busy", "org", org).getLong("id");
        long free = save("ysq_rpa_agent", "ysq_agent_type", "assistant", "ysq_data_status", "free", "org", org).getLong("id");
        long off1 = save("ysq_rpa_agent", "ysq_agent_type", "robot", "ysq_data_status", "offline", "org", org).getLong("id");
        long off2 = save("ysq_rpa_agent", "ysq_agent_type", "standardRobot", "ysq_data_status", "offline", "org", org).getLong("id");
        save("ysq_rpa_agent", "ysq_agent_type", "studio", "ysq_data_status", "free", "org", org);
        save("ysq_rpa_agent", "ysq_agent_type", "robot", "ysq_data_status", "busy", "org", Host.addOrg("02", "分公司", null));
        FormView card = Host.openForm("ysq_home_agent", null);
        assertEquals("1 1 2", text(card, "ysq_labe_agent_run") + " " + text(card, "ysq_labe_agent_free") + " "
                + text(card, "ysq_labe_agent_offline"));
        assertEquals(List.of(busy), drill(card, "ysq_labe_agent_run"));
        assertEquals(List.of(free), drill(card, "ysq_labe_agent_free"));
        assertEquals(List.of(off1, off2), drill(card, "ysq_labe_agent_offline"));
        // The card updates only on refresh, after which the new free robot makes the free count 2.
        save("ysq_rpa_agent", "ysq_agent_type", "robot", "ysq_data_status", "free", "org", org);
        card.click("ysq_vectorap_refresh");
        assertEquals("2", text(card, "ysq_labe_agent_free"));
    }

    @Test
    void processCardCountsAllAndReleasedProcessesOfTheOrgAndListsThem() {
        long a = save("ysq_rpa_process", "ysq_work_status", "release", "ysq_proc_type", "common", "org", org).getLong("id");
        long b = save("ysq_rpa_process", "ysq_work_status", "release", "ysq_proc_type", "common", "org", org).getLong("id");
        long c = save("ysq_rpa_process", "ysq_work_status", "draft", "ysq_proc_type", "common", "org", org).getLong("id");
        save("ysq_rpa_process", "ysq_work_status", "release", "ysq_proc_type", "common", "org", Host.addOrg("02", "分公司", null));
        // The card is opened before the standard process is saved, and the refresh shows that
        // standard processes are still excluded.
        FormView card = Host.openForm("ysq_home_process", null);
        save("ysq_rpa_process", "ysq_work_status", "release", "ysq_proc_type", "standard", "org", org);
        card.click("ysq_vectorap_refresh");
        // The three common processes of the org are counted, two of them released; the other org's
        // process is excluded.
        assertEquals("3 2", text(card, "ysq_label_pro_all") + " " + text(card, "ysq_label_pro_pub"));
        assertEquals(List.of(a, b, c), drill(card, "ysq_label_pro_all"));
        assertEquals(List.of(a, b), drill(card, "ysq_label_pro_pub"));
    }

    @Test
    void scheduleCardCountsEnabledAndDisabledSchedulesOfTheOrgAndListsThem() {
        long y1 = save("ysq_process_schedule", "ysq_status", "yes", "ysq_sch_type", "common", "org", org).getLong("id");
        long y2 = save("ysq_process_schedule", "ysq_status", "yes", "ysq_sch_type", "common", "org", org).getLong("id");
        long n1 = save("ysq_process_schedule", "ysq_status", "no", "ysq_sch_type", "common", "org", org).getLong("id");
        // Standard schedules and the other org's schedule are left out of all three counts.
        save("ysq_process_schedule", "ysq_status", "yes", "ysq_sch_type", "standard", "org", org);
        save("ysq_process_schedule", "ysq_status", "yes", "ysq_sch_type", "common", "org", Host.addOrg("02", "分公司", null));
        FormView card = Host.openForm("ysq_home_schedule", null);
        assertEquals("3 2 1", text(card, "ysq_label_sch_all") + " " + text(card, "ysq_label_sch_enable") + " "
                + text(card, "ysq_label_sch_disable"));
        assertEquals(List.of(y1, y2, n1), drill(card, "ysq_label_sch_all"));
        assertEquals(List.of(y1, y2), drill(card, "ysq_label_sch_enable"));
        assertEquals(List.of(n1), drill(card, "ysq_label_sch_disable"));
    }

    @Test
    void licencePiesShowZeroTotalsWhileEveryLicenceIsRefused() {
        // A robot and a studio agent exist, yet all three pies flatten to "0/0 0/0".
        robot("A1", "Bot A");
        save("ysq_rpa_agent", "ysq_agent_type", "studio", "org", org);
        FormView card = Host.openForm("ysq_home_permit", null);
        card.click("ysq_refresh");
        for (String pie : new String[]{"ysq_pie_robot", "ysq_pie_assistant", "ysq_pie_studio"}) {
            assertEquals("0/0 0/0", pie(card, pie));
        }
    }

    @Test
    void fileSpaceAbove80PercentWarnsAndLeadsToFileCleaning() {
        FormView pie = Host.openForm("ysq_home_file_capacity", null);
        // With no capacity configured the pie shows 0% and the data 0/10240.
        assertEquals("0% 0/10240", pie(pie, "ysq_pie_file"));
        // Sets the capacity to 10 MiB in bytes; one 8 MiB file then gives 80% and data 8/2, the
        // used and remaining MiB.
        save("ysq_sys_config", "ysq_key", "share_file_capacity", "ysq_value", String.valueOf(10L << 20));
        save("ysq_rpa_sfile", "ysq_file_size", 8L << 20);
        pie.click("ysq_refresh");
        assertEquals("80% 8/2", pie(pie, "ysq_pie_file"));
        // At exactly 80% the home page raises no warning.
        assertTrue(Host.openForm("ysq_home", null).getConfirms().isEmpty());
        // One more MiB makes 9 of 10 MiB used, so the home page now asks to clean at 90%.
        save("ysq_rpa_sfile", "ysq_file_size", 1L << 20);
        FormView home = Host.openForm("ysq_home", null);
        assertEquals("文件空间已使用 90%，请及时进行清理。", home.getConfirms().get(0).getMessage());
        // Answering No opens nothing; answering Yes on a new home page opens the file-clean list.
        home.answerConfirm(MessageBoxResult.No);
        assertTrue(home.getShownForms().isEmpty());
        home = Host.openForm("ysq_home", null);
        home.answerConfirm(MessageBoxResult.Yes);
        assertEquals("ysq_process_file_clean", home.lastShownForm().getFormId());
    }

    @Test
    void downloadItemOpensTheClientPackage() {
        FormView card = Host.openForm("ysq_home_license", null);
        card.itemClick("ysq_download");
        // The download item opens exactly one URL, and it points to a .zip file.
        assertEquals(1, card.getOpenedUrls().size());
        assertTrue(card.getOpenedUrls().get(0).endsWith(".zip"));
    }
}
