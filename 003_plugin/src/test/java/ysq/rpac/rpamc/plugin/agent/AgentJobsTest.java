/*
 * Opens the agent forms and lists through Host and acts on them as a user would, with clicks, row
 * selections and confirm answers. It then checks the messages, the shown cells, the saved rows and
 * RobotCache. The agent helper gives each row a comm token of "T-" plus its number, and that token
 * is the RobotCache key the tests read back. Messages and confirms pile up on a view in order, so
 * each assertion reads them by index.
 */
package ysq.rpac.rpamc.plugin.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.status.agent.AgentChangeOffer;

/** The agent screens: list and presets, bind a seat, details and alias, unbind, move org, client download. */
class AgentJobsTest extends HostTestBase {

    /**
     * orgId decides which org tree the row falls in; status is the data status that the list
     * presets and the unbind check look at.
     */
    private DynamicObject agent(String no, String alias, String type, String status, long orgId) {
        return save("ysq_rpa_agent", "ysq_agent_no", no, "ysq_agent_alias", alias, "ysq_agent_type", type,
                "ysq_data_status", status, "org", orgId, "ysq_comm_token", "T-" + no);
    }

    private DynamicObject load(DynamicObject agent) {
        return BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", new QFilter[]{new QFilter("id", "=", agent.getPkValue())});
    }

    /**
     * Reads one column of the list's current cells in row order. The key may be a dotted path such
     * as org.name.
     */
    private static List<Object> column(ListView list, String key) {
        return list.getCells().stream().map(c -> c.get(key)).toList();
    }

    @Test
    void theHomeCardOpensTheListPresetToItsStatusAndOrg() {
        // Only PC-001 is a free robot of the signed-in org. PC-002 is offline, PC-003 belongs to
        // the sales org, and S-001 is a studio. So the free label reads 1, and clicking it opens a
        // list with just that row and its org name.
        long sales = Host.addOrg("0102", "销售部", rootOrg);
        agent("PC-001", "财务1号", "robot", "free", org);
        agent("PC-002", "财务2号", "robot", "offline", org);
        agent("PC-003", "销售1号", "robot", "free", sales);
        agent("S-001", "设计器", "studio", "free", org);
        FormView card = Host.openForm("ysq_home_agent", null);
        assertEquals("1", ((kd.bos.form.control.Label) card.getControl("ysq_labe_agent_free")).getText());
        card.click("ysq_labe_agent_free");
        ListView list = (ListView) card.lastShownForm();
        assertEquals(List.of("财务1号"), column(list, "ysq_agent_alias"));
        assertEquals("财务部", list.getCells().get(0).get("org.name"));
    }

    @Test
    void theAppHomeOpensOnlyStandardRobotsWithoutOrgAndBindButtons() {
        long sales = Host.addOrg("0102", "销售部", rootOrg);
        agent("PC-001", "财务1号", "robot", "free", org);
        // The standard robot sits in another org, yet it is the only row the card's list shows,
        // while the finance robot is left out. That list also hides the org column and the bind
        // and change-org buttons, and it sets its own filter tip.
        agent("STD-1", "通用1号", "standardRobot", "free", sales);
        FormView card = Host.openForm("ysq_app_mine_robot_count_card", null);
        card.click("ysq_robot_free");
        ListView list = (ListView) card.lastShownForm();
        assertEquals(List.of("通用1号"), column(list, "ysq_agent_alias"));
        assertFalse(list.getColumns().contains("org.name"));
        assertFalse(list.getVisible("ysq_btn_bound"));
        assertFalse(list.getVisible("ysq_changeorg"));
        assertTrue(((FilterContainer) list.getControl("filtercontainerap")).getCtlTips().getContent().toString().startsWith("对机器人的整体管理"));
    }

    @Test
    void eachLoadWritesTheQueuedHeartbeatStatus() {
        DynamicObject pc = agent("PC-001", "财务1号", "robot", "free", org);
        // The heartbeat status is only queued at first. Opening the list writes it to the row and
        // to RobotCache before the asserts run, and a refresh shows it in the cells.
        AgentChangeOffer.getInstance().addDatas(pc.getLong("id"), new Date(), "busy");
        ListView list = Host.openList("ysq_rpa_agent", null);
        assertEquals("busy", load(pc).getString("ysq_data_status"));
        assertEquals("busy", RobotCache.getInstance().get("T-PC-001").getDataStatus());
        list.refresh();
        assertEquals(List.of("busy"), column(list, "ysq_data_status"));
    }

    @Test
    void aNewSeatIsRefusedForWantOfALicence() {
        ListView list = Host.openList("ysq_rpa_agent", null);
        // The messages come in this order: no user chosen, then no licence for a robot seat, then
        // no licence for a studio seat. The dialog stays open and no agent row is saved.
        list.itemClick("ysq_btn_bound");
        FormView bind = list.lastShownForm();
        bind.click("btnok");
        assertEquals("未选择“用户”。", bind.getMessages().get(0));
        bind.setValue("ysq_user", user);
        bind.setValue("ysq_cbox_robot", true);
        bind.click("btnok");
        assertEquals("有人值守机器人无可用许可。", bind.getMessages().get(1));
        bind.setValue("ysq_cbox_robot", false);
        bind.setValue("ysq_cbox_studio", true);
        bind.click("btnok");
        assertEquals("设计器无可用许可。", bind.getMessages().get(2));
        assertFalse(bind.isClosed());
        assertEquals(0, QueryServiceHelper.query("ysq_rpa_agent", "id", null).size());
    }

    @Test
    void aBoundSeatIsKeptOrRemovedFromTheBindDialog() {
        // the assistant row a licensed bind leaves (AgentBindPlugin.bindAgent)
        DynamicObject seat = save("ysq_rpa_agent", "ysq_agent_type", "assistant", "ysq_agent_no", String.valueOf(user),
                "ysq_agent_alias", "张三", "creator", user, "org", org, "ysq_data_status", "offline", "ysq_comm_token", "T-A");
        // The seat is cached under its token so that its removal from RobotCache can be checked
        // later.
        RobotCache.getInstance().put("T-A", new CdaAgentVO().fromDynamicObject(seat));
        ListView list = Host.openList("ysq_rpa_agent", null);
        list.itemClick("ysq_btn_bound");
        FormView bind = list.lastShownForm();
        // Picking a user who already has the seat presets the robot box on and the studio box off.
        // OK with those values keeps the row, closes the dialog and reports success on the list.
        bind.setValue("ysq_user", user);
        assertEquals(Boolean.TRUE, bind.getModel().getValue("ysq_cbox_robot"));
        assertEquals(Boolean.FALSE, bind.getModel().getValue("ysq_cbox_studio"));
        bind.click("btnok");
        assertTrue(bind.isClosed());
        assertEquals("修改成功。", list.getMessages().get(0));
        assertNotNull(load(seat));

        list.itemClick("ysq_btn_bound");
        bind = list.lastShownForm();
        bind.setValue("ysq_user", user);
        // Clearing the robot box and confirming deletes the seat row and its cache entry, leaving
        // the list empty.
        bind.setValue("ysq_cbox_robot", false);
        bind.click("btnok");
        assertNull(load(seat));
        assertNull(RobotCache.getInstance().get("T-A"));
        assertEquals(0, list.getRows().size());
    }

    @Test
    void theDetailsShowTheAgentAndSaveANewAlias() {
        DynamicObject pc = save("ysq_rpa_agent", "ysq_agent_no", "PC-001", "ysq_agent_alias", "PC-01", "ysq_agent_type", "robot",
                "ysq_data_status", "free", "org", org, "ysq_comm_token", "T1", "ysq_is_manager", "yes", "ysq_agent_os", "Win10");
        ListView list = Host.openList("ysq_rpa_agent", null);
        // The agent-number hyperlink of row 0 opens the details form. It shows status, type and
        // org as display text, while the saved row keeps the type code robot after the alias
        // change.
        list.clickHyperlink("ysq_agent_no", 0);
        FormView info = list.lastShownForm();
        DynamicObject shown = info.getModel().getDataEntity();
        assertEquals("空闲", shown.getString("ysq_data_status"));
        assertEquals("无人值守机器人", shown.getString("ysq_agent_type"));
        assertEquals("财务部", shown.getString("ysq_forg_name"));
        assertEquals("Win10", shown.getString("ysq_agent_os"));
        info.setValue("ysq_agent_alias", "财务机器人");
        info.click("ysq_btnok");
        assertTrue(info.isClosed());
        assertEquals(List.of("财务机器人"), column(list, "ysq_agent_alias"));
        // The new alias reaches the list cells and the cached agent under token T1 as well as the
        // row.
        assertEquals("财务机器人", RobotCache.getInstance().get("T1").getAgentAlias());
        assertEquals("robot", load(pc).getString("ysq_agent_type"));
    }

    @Test
    void unbindRemovesOneIdleAgentAndRefusesARunningOneOrTwo() {
        DynamicObject idle = agent("PC-001", "财务1号", "assistant", "offline", org);
        DynamicObject busy = agent("PC-002", "财务2号", "robot", "busy", org);
        RobotCache.getInstance().put("T-PC-001", new CdaAgentVO().fromDynamicObject(idle));
        ListView list = Host.openList("ysq_rpa_agent", null);
        // With two rows selected, unbind asks for a single row. A busy agent is refused as
        // running. The idle one is only removed after Yes, which also drops its cache entry and
        // leaves just the busy row listed.
        list.select(idle.getPkValue(), busy.getPkValue()).itemClick("ysq_btn_unbound");
        assertEquals("只能选择一条数据。", list.getMessages().get(0));
        list.select(busy.getPkValue()).itemClick("ysq_btn_unbound");
        assertEquals("当前客户端正在运行中，无法解绑，请稍后再试。", list.getMessages().get(1));
        list.select(idle.getPkValue()).itemClick("ysq_btn_unbound");
        assertEquals("解绑该有人值守机器人将取消其使用权。确定要解绑吗？", list.getConfirms().get(0).getMessage());
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(idle.getPkValue(), load(idle).getPkValue());
        list.select(idle.getPkValue()).itemClick("ysq_btn_unbound");
        list.answerConfirm(MessageBoxResult.Yes);
        assertNull(load(idle));
        assertNull(RobotCache.getInstance().get("T-PC-001"));
        assertEquals(List.of(busy.getLong("id")), list.getRowIds());
    }

    @Test
    void unbindRemovesASeatWhoseClientNeverLoggedIn() {
        // the assistant row the bind dialog leaves (AgentBindPlugin.bindAgent): no token yet
        DynamicObject seat = save("ysq_rpa_agent", "ysq_agent_type", "assistant", "ysq_agent_no", String.valueOf(user),
                "ysq_agent_alias", "张三", "creator", user, "org", org, "ysq_data_status", "offline");
        ListView list = Host.openList("ysq_rpa_agent", null);
        // This seat has no comm token and so no cache entry, yet Yes still deletes the row.
        list.select(seat.getPkValue()).itemClick("ysq_btn_unbound");
        list.answerConfirm(MessageBoxResult.Yes);
        assertNull(load(seat));
    }

    @Test
    void agentsMoveToAnotherOrgButStandardRobotsDoNot() {
        long sales = Host.addOrg("0102", "销售部", rootOrg);
        DynamicObject a = agent("PC-001", "财务1号", "robot", "free", org);
        DynamicObject b = agent("PC-002", "财务2号", "assistant", "free", org);
        DynamicObject std = agent("STD-1", "通用1号", "standardRobot", "free", org);
        ListView list = Host.openList("ysq_rpa_agent", null);
        // Nothing selected gives a message to choose data. A selection that includes a standard
        // robot is refused outright, while two movable agents open the move dialog.
        list.itemClick("ysq_changeorg");
        assertEquals("请选择要执行的数据。", list.getMessages().get(0));
        list.select(a.getPkValue(), std.getPkValue()).itemClick("ysq_changeorg");
        assertEquals("所选数据包含“通用场景机器人”类型，通用场景机器人不可转移。", list.getMessages().get(1));
        list.select(a.getPkValue(), b.getPkValue()).itemClick("ysq_changeorg");
        FormView move = list.lastShownForm();
        move.setValue("ysq_orgfield", sales);
        // OK asks for confirmation before anything moves. After Yes both moved rows show the sales
        // org, the standard robot stays in finance, and alias and type are kept.
        move.click("btnok");
        assertEquals("机器人所属组织转移后，会影响流程候选机器人配置。确定要转移吗？", move.getConfirms().get(0).getMessage());
        move.answerConfirm(MessageBoxResult.Yes);
        move.close();
        assertEquals(List.of("销售部", "销售部", "财务部"), column(list, "org.name"));
        assertEquals("财务1号", load(a).getString("ysq_agent_alias"));
        assertEquals("assistant", load(b).getString("ysq_agent_type"));
    }

    @Test
    void theFourDownloadLinksOpenTheClientPackage() {
        ListView list = Host.openList("ysq_rpa_agent", null);
        list.itemClick("ysq_btn_download");
        FormView steps = Host.openForm("ysq_app_oper_steps_card", null);
        steps.click("ysq_label_download");
        FormView pop = Host.openForm("ysq_app_sch_one_pop", null);
        pop.click("ysq_download");
        FormView home = Host.openForm("ysq_home_license", null);
        home.itemClick("ysq_download");
        // The list button, the steps card label, the pop-up link and the home item each opened a
        // URL, and the first URL of each view must end with the same client package name.
        for (FormView v : List.of(list, steps, pop, home)) {
            assertTrue(v.getOpenedUrls().get(0).endsWith("_2023.3.2.0.zip"), v.getOpenedUrls().toString());
        }
    }
}
