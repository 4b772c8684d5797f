/*
 * Runs one robot through its identity calls. The robot is saved at login and gets back a comm
 * token, which every later robot call carries as "commtoken". The test checks each step on the
 * agent list, which is reloaded after the heartbeat and again after the exit and the rename.
 */
package ysq.rpac.rpamc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;

/**
 * One robot through its identity jobs: saved at login (token), known by its token, its heartbeat
 * written by the agent list, offline, renamed, and shown so on the agent list.
 */
class RobotIdentityFlowTest {

    @Test
    void aLoggedInRobotIsKnownByItsTokenGoesOfflineAndShowsItsNewAliasOnTheList() {
        Host.reset();
        // The finance org has a head-office parent, so the robot's org sits under another org.
        long org = Host.addOrg("0101", "财务部", Host.addOrg("01", "总部", null));
        long user = Host.addUser("zhangsan", "张三", org);
        // Signs in with a random session token so each run has its own session.
        Host.signIn(user, org, "t" + UUID.randomUUID().toString().replace("-", ""));
        // the row a licensed first registration leaves (the licence service refuses new robots here)
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_agent");
        row.set("ysq_agent_dcode", "PC-001");
        row.set("ysq_agent_type", "robot");
        row.set("org", org);
        SaveServiceHelper.save(new DynamicObject[]{row});

        // The login call uses an access token rather than a comm token and returns the new comm
        // token in its result map.
        ISearchApiResultVO saved = (ISearchApiResultVO) Host.callApi("/app/ysq_rpamc/robotSave", Map.of("access_token", "AT1"),
                Map.of("agentType", "robot", "agentDcode", "PC-001", "agentAlias", "财务1号", "agentOs", "Win10"), null);
        String token = (String) ((Map<?, ?>) saved.getResult()).get("commtoken");
        Map<String, String> robot = Map.of("commtoken", token);
        // Checking the token returns the alias that was saved at login.
        assertEquals("财务1号", ((ISearchApiResultVO) Host.callApi("/app/ysq_rpamc/checktoken", robot, null, null)).getResult());

        Host.callApi("/app/ysq_rpamc/robotHeart", robot, Map.of("data_status", "busy", "job_no", ""), null);
        ListView list = Host.openList("ysq_rpa_agent", null);
        // The list is reloaded so it reads the status the heartbeat wrote.
        list.refresh();
        assertEquals("busy", list.getCells().get(0).get("ysq_data_status"));

        Host.callApi("/app/ysq_rpamc/robotExitOut", robot, null, null);
        // The rename goes through the controller with the robot's token as a header and the new
        // alias as a query parameter.
        Host.callController("GET", "/alias/alias/update", robot, Map.of("alias", "财务2号"), null);
        list.refresh();
        // Both columns are checked in one assert, so a failure shows the alias and the status
        // together.
        assertEquals(List.of("财务2号", "offline"), List.of(list.getCells().get(0).get("ysq_agent_alias"), list.getCells().get(0).get("ysq_data_status")));
    }
}
