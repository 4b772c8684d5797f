/*
 * Checks the app-home form and its cards against rows seeded through save. Each test opens a card,
 * reads label text with text and the row ids a label drills to with drill, both shared from
 * HomeCardsTest, then changes data or filters and reads again. job and app save a row and return
 * its id, so drilled lists are compared with exact ids in creation order. Between them the cards
 * filter by product type, run type, licence status, job type, period and org.
 */
package ysq.rpac.rpamc.plugin.app.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ysq.rpac.rpamc.plugin.home.HomeCardsTest.drill;
import static ysq.rpac.rpamc.plugin.home.HomeCardsTest.pie;
import static ysq.rpac.rpamc.plugin.home.HomeCardsTest.text;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;

/** The app home and its cards: app centre, my apps, standard jobs, standard robots, first steps. */
class AppHomeCardsTest extends HostTestBase {

    /**
     * Jobs are always successful; time, org, standard-or-plan type and run seconds are the fields
     * the job card filters and sums.
     */
    private long job(Date time, long jobOrg, String comType, int seconds) {
        return save("ysq_rpa_job", "ysq_status", "success", "ysq_job_time", time, "org", jobOrg, "ysq_com_job_type", comType,
                "ysq_run_time_sec", seconds).getLong("id");
    }

    private long app(String entity, Object... kv) {
        return save(entity, kv).getLong("id");
    }

    @Test
    void appHomeTurnsTheAppSynchronisationOnOnce() {
        Host.openForm("ysq_app_home_form", null);
        // Opening the home form is enough to leave the app_synchronize config at true.
        assertEquals("true", QueryServiceHelper.queryOne("ysq_sys_config", "ysq_value",
                new QFilter[]{new QFilter("ysq_key", "=", "app_synchronize")}).getString("ysq_value"));
    }

    @Test
    void appCentreCardCountsTheAppsOfTheProductTypeAndListsThem() {
        // Only product type 1 counts, two of three rows; a third type-1 row shows once refresh
        // recounts to 3.
        long a = app("ysq_app_center", "ysq_app_product_type", "1", "ysq_app_name", "发票");
        long b = app("ysq_app_center", "ysq_app_product_type", "1", "ysq_app_name", "报销");
        app("ysq_app_center", "ysq_app_product_type", "2", "ysq_app_name", "其他");
        FormView card = Host.openForm("ysq_app_center_count_card", null);
        assertEquals("2", text(card, "ysq_app_center_count"));
        assertEquals(List.of(a, b), drill(card, "ysq_app_center_count"));
        app("ysq_app_center", "ysq_app_product_type", "1", "ysq_app_name", "对账");
        card.click("ysq_refresh");
        assertEquals("3", text(card, "ysq_app_center_count"));
    }

    /** PS24 mended: the card counts only the run types the my-apps list shows. */
    @Test
    void myAppsCardCountsTheListedAppsAndTheExpiredOnes() {
        // Run types 2, 3 and blank are listed while 1 is not; licence status 0 and 2 count as
        // expired and 1 does not, giving 3 listed and 2 expired.
        long ok = app("ysq_app_mine", "ysq_app_run_type", "2", "ysq_lic_status", "1");
        long exp1 = app("ysq_app_mine", "ysq_app_run_type", "3", "ysq_lic_status", "0");
        long exp2 = app("ysq_app_mine", "ysq_app_run_type", " ", "ysq_lic_status", "2");
        app("ysq_app_mine", "ysq_app_run_type", "1", "ysq_lic_status", "0");
        FormView card = Host.openForm("ysq_app_mine_count_card", null);
        assertEquals("3 2", text(card, "ysq_labelap_app_mine_all") + " " + text(card, "ysq_labelap_app_mine_exp"));
        assertEquals(List.of(ok, exp1, exp2), drill(card, "ysq_labelap_app_mine_all"));
        assertEquals(List.of(exp1, exp2), drill(card, "ysq_labelap_app_mine_exp"));
    }

    @Test
    void jobCardCountsTheOrgsStandardJobsByPeriodAndListsThem() {
        // Only standard jobs of the test's org count; the plan job and the branch org's job are
        // left out. old is dated the first of the month four months back.
        long a = job(new Date(), org, "standard", 30);
        long b = job(new Date(), org, "standard", 40);
        job(new Date(), org, "plan", 40);
        job(new Date(), Host.addOrg("02", "分公司", null), "standard", 40);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -4);
        long old = job(c.getTime(), org, "standard", 7300);
        FormView card = Host.openForm("ysq_app_job_count_card", null);
        // 30 s plus 40 s is 70 s, shown in whole units as 1 minute.
        assertEquals("2 1分钟", text(card, "ysq_label_job_num") + " " + text(card, "ysq_label_job_time") + text(card, "ysq_label_time_unit"));
        assertEquals(List.of(a, b), drill(card, "ysq_label_job_num"));
        // Week and month assert only that the label matches the drilled list, which holds a and b
        // and not old.
        for (String type : new String[]{"week", "month"}) {
            card.setValue("ysq_datetype", type);
            List<Long> listed = drill(card, "ysq_label_job_num");
            assertEquals(text(card, "ysq_label_job_num"), String.valueOf(listed.size()));
            assertTrue(listed.containsAll(List.of(a, b)) && !listed.contains(old), type);
        }
        // A custom date on old's day counts only old: 7300 s is shown as 2 hours.
        card.setValue("ysq_datetype", "custom");
        card.setValue("ysq_job_date", c.getTime());
        assertEquals("1 2小时", text(card, "ysq_label_job_num") + " " + text(card, "ysq_label_job_time") + text(card, "ysq_label_time_unit"));
        assertEquals(List.of(old), drill(card, "ysq_label_job_num"));
        // After refresh the count reads 2 again, not the custom date's 1.
        card.click("ysq_refresh");
        assertEquals("2", text(card, "ysq_label_job_num"));
    }

    @Test
    void robotCardCountsStandardRobotsByStatusListsThemAndShowsARefusedLicence() {
        // Only standardRobot agents count, across orgs: the free one sits in another org and is
        // still listed, while the plain robot row is left out.
        long busy = app("ysq_rpa_agent", "ysq_agent_type", "standardRobot", "ysq_data_status", "busy", "org", org);
        long free = app("ysq_rpa_agent", "ysq_agent_type", "standardRobot", "ysq_data_status", "free", "org", Host.addOrg("02", "分公司", null));
        long off1 = app("ysq_rpa_agent", "ysq_agent_type", "standardRobot", "ysq_data_status", "offline", "org", org);
        long off2 = app("ysq_rpa_agent", "ysq_agent_type", "standardRobot", "ysq_data_status", "offline", "org", org);
        app("ysq_rpa_agent", "ysq_agent_type", "robot", "ysq_data_status", "busy", "org", org);
        FormView card = Host.openForm("ysq_app_mine_robot_count_card", null);
        assertEquals("1 1 2", text(card, "ysq_robot_run") + " " + text(card, "ysq_robot_free") + " " + text(card, "ysq_robot_offline"));
        assertEquals(List.of(busy), drill(card, "ysq_robot_run"));
        assertEquals(List.of(free), drill(card, "ysq_robot_free"));
        assertEquals(List.of(off1, off2), drill(card, "ysq_robot_offline"));
        card.click("ysq_refresh");
        // After refresh the robot pie reads 0/0 0/0 even though robots exist.
        assertEquals("0/0 0/0", pie(card, "ysq_pie_robot"));
    }

    @Test
    void firstStepsOpenTheDownloadMyAppsAndTheStandardJobs() {
        long mine = app("ysq_app_mine", "ysq_app_run_type", "2", "ysq_lic_status", "1");
        long std = job(new Date(), org, "standard", 1);
        job(new Date(), org, "plan", 1);
        FormView card = Host.openForm("ysq_app_oper_steps_card", null);
        // The download step opens a .zip URL; the app step drills to the listed my-apps row and
        // the job step only to the standard job, not the plan one.
        card.click("ysq_label_download");
        assertTrue(card.getOpenedUrls().get(0).endsWith(".zip"));
        assertEquals(List.of(mine), drill(card, "ysq_label_app"));
        assertEquals(List.of(std), drill(card, "ysq_label_job"));
    }
}
