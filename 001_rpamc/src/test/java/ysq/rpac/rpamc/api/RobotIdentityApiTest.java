/*
 * Exercises the routes a robot, assistant or designer client uses to identify itself: login data
 * lookup, registration that issues a commtoken, token checks, behaviour logs, going offline,
 * unbinding, renaming, and version and licence checks. api posts to Host.callApi routes and
 * returns an ISearchApiResultVO whose code is 0 on success. get calls GET controllers and turns
 * their payload into a JSONObject. agent reads back the ysq_rpa_agent row a token belongs to.
 * Tests seed a row first, through registered, a raw save or the inherited robot helper, then
 * compare the route's answer with the stored row and, in several tests, with RobotCache as well.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.status.agent.AgentChangeOffer;

/** Robot and designer identity: login data, registration and token, who-am-I, logs, offline, unbind, alias, seats, version. */
class RobotIdentityApiTest extends HostTestBase {

    /**
     * A null token sends no header, and checktoken then reports the commtoken as missing rather
     * than unknown.
     */
    private ISearchApiResultVO api(String route, String token, Map<String, Object> body) {
        return (ISearchApiResultVO) Host.callApi(route, token == null ? null : Map.of("commtoken", token), body, null);
    }

    private JSONObject get(String path, String token, Map<String, Object> params) {
        // Controllers wrap their payload in CustomApiResult. Only its data is converted, so code,
        // msg and result are read from that data.
        CustomApiResult<?> r = (CustomApiResult<?>) Host.callController("GET", path, token == null ? null : Map.of("commtoken", token), params, null);
        return (JSONObject) JSON.toJSON(r.getData());
    }

    /**
     * Route results are untyped. This cast suits routes that answer with a map; checktoken and
     * queryAssistAlias answer with a string and are read through getResult directly.
     */
    private Map<String, Object> result(ISearchApiResultVO r) {
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) r.getResult();
        return m;
    }

    /**
     * Loads the agent by ysq_comm_token. The result is null when no row holds the token, which the
     * unbind test uses to show the row is gone.
     */
    private DynamicObject agent(Object token) {
        return BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", null, new QFilter[]{new QFilter("ysq_comm_token", "=", token)});
    }

    /** The robot row a licensed first registration leaves: no token until the robot logs in. */
    private DynamicObject registered(String dcode, String type) {
        // The device code also serves as the agent number. The row starts offline with no comm
        // token, so robotSave must issue one.
        return save("ysq_rpa_agent", "ysq_agent_dcode", dcode, "ysq_agent_no", dcode, "ysq_agent_alias", "财务1号",
                "ysq_agent_type", type, "org", org, "ysq_data_status", "offline", "creator", user);
    }

    /**
     * Builds the body a client sends on login. agentDcode is added only when given, since the
     * assistant and studio logins here send none. The mutable copy lets callers add id.
     */
    private static Map<String, Object> login(String type, String dcode) {
        Map<String, Object> body = new HashMap<>(Map.of("agentType", type, "agentIp", "10.0.0.5", "agentName", "PC-001",
                "agentOs", "Win10", "agentVersion", "2023.3.2.0", "agentUser", "rpa"));
        if (dcode != null) {
            body.put("agentDcode", dcode);
        }
        return body;
    }

    @Test
    void theLoginDataNameTheRobotAndTheUsersDepartment() {
        registered("PC-001", "robot");
        Map<String, Object> r = result(api("/app/ysq_rpamc/robotGetAliasAndOrg", null, Map.of("agentType", "robot", "agentDcode", "PC-001")));
        assertEquals("zhangsan", r.get("username"));
        assertEquals("财务1号", r.get("agentAlias"));
        assertEquals("PC-001", r.get("agentAliasCommon"));
        assertEquals("0101", r.get("orgCode"));
        assertEquals("财务部", r.get("curOrgName"));
        // The lookup reports canUseRobot false and loginMode cloud for this registered robot.
        assertEquals(false, r.get("canUseRobot"));
        assertEquals("cloud", r.get("loginMode"));
        // With no assistant row bound to the user, the same lookup fails with code 1.
        assertEquals(1, api("/app/ysq_rpamc/robotGetAliasAndOrg", null, Map.of("agentType", "assistant")).getCode());
    }

    @Test
    void aNewRobotIsRefusedForWantOfALicenceAndAnUnboundAssistantIsUnknown() {
        // An unregistered robot is refused with the licence message, and an assistant with that
        // device code fails too.
        ISearchApiResultVO r = api("/app/ysq_rpamc/robotSave", null, login("robot", "PC-009"));
        assertEquals(1, r.getCode());
        assertEquals("无可用许可，请联系您的管理员。", r.getMsg());
        assertEquals(1, api("/app/ysq_rpamc/robotSave", null, login("assistant", "PC-009")).getCode());
        // An empty agent table shows that a refused registration writes no row.
        assertEquals(0, QueryServiceHelper.query("ysq_rpa_agent", "id", null).size());
    }

    @Test
    void aRegisteredRobotLogsInAndIsKnownByItsToken() {
        DynamicObject row = registered("PC-001", "robot");
        // Logging in reuses the registered row, whose id matches, and turns its status from
        // offline to free. It stores the client's OS and puts the robot in RobotCache with the
        // same status.
        ISearchApiResultVO saved = api("/app/ysq_rpamc/robotSave", null, login("robot", "PC-001"));
        assertEquals(0, saved.getCode());
        String token = (String) result(saved).get("commtoken");
        assertEquals(true, result(saved).get("isManager"));
        DynamicObject db = agent(token);
        assertEquals(row.getLong("id"), db.getLong("id"));
        assertEquals("free", db.getString("ysq_data_status"));
        assertEquals("Win10", db.getString("ysq_agent_os"));
        assertEquals("free", RobotCache.getInstance().get(token).getDataStatus());
        // A second login of the same robot returns the same token, unlike the assistant test where
        // each login issues a new one.
        assertEquals(token, result(api("/app/ysq_rpamc/robotSave", null, login("robot", "PC-001"))).get("commtoken"));

        // checktoken answers with the alias rather than a map.
        ISearchApiResultVO check = api("/app/ysq_rpamc/checktoken", token, null);
        assertEquals(0, check.getCode());
        assertEquals("财务1号", check.getResult());
        assertEquals("财务1号", api("/app/ysq_rpamc/queryAssistAlias", token, null).getResult());
        // deptList gives the org id as a string, together with its code and name.
        assertEquals(List.of(Map.of("orgId", String.valueOf(org), "orgCode", "0101", "orgName", "财务部")), api("/app/ysq_rpamc/deptList", token, null).getResult());
    }

    @Test
    void unknownOrMissingTokensAreRefused() {
        // Unknown tokens fail with code 4010 on checktoken and code 1 on the other routes.
        assertEquals(4010, api("/app/ysq_rpamc/checktoken", "no-such", null).getCode());
        assertEquals(1, api("/app/ysq_rpamc/queryAssistAlias", "no-such", null).getCode());
        assertEquals(1, api("/app/ysq_rpamc/deptList", "no-such", null).getCode());
        assertEquals("commtoken is none!", api("/app/ysq_rpamc/checktoken", null, null).getMsg());
        assertEquals(1, api("/app/ysq_rpamc/robotExitOut", "no-such", null).getCode());
        assertEquals(1, api("/app/ysq_rpamc/modifyAlias", "no-such", Map.of("agentAlias", "x")).getCode());
        assertEquals(1, get("/alias/alias/update", "no-such", Map.of("alias", "x")).getIntValue("code"));
    }

    @Test
    void aBoundAssistantGetsANewTokenAtEachLogin() {
        // the row a licensed bind on the agent list leaves (AgentBindPlugin.bindAgent)
        save("ysq_rpa_agent", "ysq_agent_type", "assistant", "ysq_agent_no", String.valueOf(user), "ysq_agent_alias", "张三",
                "creator", user, "org", org, "ysq_data_status", "offline");
        // The lookup returns the bound row's id, and the login body must pass it back as id since
        // an assistant sends no device code.
        Map<String, Object> who = result(api("/app/ysq_rpamc/robotGetAliasAndOrg", null, Map.of("agentType", "assistant")));
        assertEquals("张三", who.get("agentAlias"));
        Map<String, Object> body = login("assistant", null);
        body.put("id", who.get("id"));
        String first = (String) result(api("/app/ysq_rpamc/robotSave", null, body)).get("commtoken");
        String second = (String) result(api("/app/ysq_rpamc/robotSave", null, body)).get("commtoken");
        // Each assistant login issues a fresh token, and the first one is then rejected with 4010.
        assertNotEquals(first, second);
        assertEquals(4010, api("/app/ysq_rpamc/checktoken", first, null).getCode());
        assertEquals("张三", api("/app/ysq_rpamc/checktoken", second, null).getResult());
        // isManager is false here, though the registered robot in the other test got true.
        assertEquals(false, result(api("/app/ysq_rpamc/robotSave", null, body)).get("isManager"));
    }

    @Test
    void behaviourLogsAreStored() throws Exception {
        // The second entry carries only jobNo, yet both entries are stored. logTime uses a comma
        // before the milliseconds, so the comparison parses it with the matching pattern.
        Map<String, Object> log = Map.of("jobNo", "J1", "logTime", "2024-05-01 10:00:00,123", "message", "打开窗口", "action", "window");
        assertEquals(0, api("/app/ysq_rpamc/robotUebaLog", null, Map.of("ueba-logs", List.of(log, Map.of("jobNo", "J2")))).getCode());
        DynamicObjectCollection rows = LogORM.create().query("ysq_ueba_log", "ysq_job_no,ysq_message_tag,ysq_action,ysq_log_time", null, 0, 10);
        assertEquals(2, rows.size());
        assertEquals("打开窗口", rows.get(0).getString("ysq_message_tag"));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").parse("2024-05-01 10:00:00,123"), rows.get(0).getDate("ysq_log_time"));
    }

    @Test
    void goingOfflineWritesTheQueuedStatusThenOffline() {
        String token = robot("PC-001", "财务1号");
        DynamicObject row = agent(token);
        // Queues a busy status for the agent before exit.
        AgentChangeOffer.getInstance().addDatas(row.getLong("id"), new Date(), "busy");
        // Once exit has run, the row and the cache both end offline, and the last heart time is
        // set.
        assertEquals(0, api("/app/ysq_rpamc/robotExitOut", token, null).getCode());
        DynamicObject db = agent(token);
        assertEquals("offline", db.getString("ysq_data_status"));
        assertNotNull(db.get("ysq_last_heart_time"));
        assertEquals("offline", RobotCache.getInstance().get(token).getDataStatus());
    }

    @Test
    void aRobotUnbindsItselfAndAnIdleStandardRobotIsUnboundByIdButNotARunningOne() {
        String token = robot("PC-001", "财务1号");
        api("/app/ysq_rpamc/checktoken", token, null);
        // Unbinding by token deletes the row and drops the token from RobotCache.
        assertEquals(0, api("/app/ysq_rpamc/unbind", token, null).getCode());
        assertNull(agent(token));
        assertNull(RobotCache.getInstance().get(token));

        // Standard robots are unbound by agentId. A busy one is refused, a free one is deleted,
        // and asking again for the deleted id gets the not-found message.
        DynamicObject idle = save("ysq_rpa_agent", "ysq_agent_type", "standardRobot", "ysq_data_status", "free", "ysq_comm_token", "S1");
        DynamicObject busy = save("ysq_rpa_agent", "ysq_agent_type", "standardRobot", "ysq_data_status", "busy", "ysq_comm_token", "S2");
        JSONObject refused = get("/standardRobot/std-robot/agent/unbind", null, Map.of("agentId", busy.getLong("id")));
        assertEquals("解绑失败,此终端正在运行中", refused.getString("msg"));
        assertEquals(0, get("/standardRobot/std-robot/agent/unbind", null, Map.of("agentId", idle.getLong("id"))).getIntValue("code"));
        assertNull(agent("S1"));
        assertEquals("解绑失败,不存在此终端", get("/standardRobot/std-robot/agent/unbind", null, Map.of("agentId", idle.getLong("id"))).getString("msg"));
        // A request without agentId fails with code 1.
        assertEquals(1, get("/standardRobot/std-robot/agent/unbind", null, new HashMap<>()).getIntValue("code"));
    }

    @Test
    void theAliasIsRenamedByTheRobotInTheStoreAndTheCache() {
        String token = robot("PC-001", "财务1号");
        // modifyAlias renames the stored row, and checktoken then reports the new alias. A body
        // without agentAlias fails with code 1.
        assertEquals(0, api("/app/ysq_rpamc/modifyAlias", token, Map.of("agentAlias", "财务2号")).getCode());
        assertEquals("财务2号", agent(token).getString("ysq_agent_alias"));
        assertEquals("财务2号", api("/app/ysq_rpamc/checktoken", token, null).getResult());
        assertEquals(1, api("/app/ysq_rpamc/modifyAlias", token, Map.of()).getCode());

        // The alias controller renames the row and the cached robot, and keeps the agent type as
        // robot.
        JSONObject r = get("/alias/alias/update", token, Map.of("alias", "财务3号"));
        assertEquals("success", r.getString("msg"));
        assertEquals("财务3号", agent(token).getString("ysq_agent_alias"));
        assertEquals("robot", agent(token).getString("ysq_agent_type"));
        assertEquals("财务3号", RobotCache.getInstance().get(token).getAgentAlias());
        assertEquals("别名不能为空", get("/alias/alias/update", token, Map.of("alias", "")).getString("msg"));
        // An empty alias has its own message, and a 101-character alias is refused with code 1.
        assertEquals(1, get("/alias/alias/update", token, Map.of("alias", "x".repeat(101))).getIntValue("code"));
    }

    @Test
    void theDesignerNeedsItsSeatToLogIn() {
        // userInfo answers for the signed-in user without a token.
        Map<String, Object> info = result(api("/app/ysq_rpamc/userInfo", null, null));
        assertEquals(user, info.get("id"));
        assertEquals("zhangsan", info.get("userName"));
        // Without a studio row, checklic gives the licence message and studioSave refuses the
        // login.
        assertEquals("无可用许可，请联系您的管理员。", api("/app/ysq_rpamc/checklic", null, null).getMsg());
        assertEquals("当前用户未申请设计器", api("/app/ysq_rpamc/studioSave", null, login("studio", null)).getMsg());
        // the studio row a licensed bind leaves (AgentBindPlugin.bindAgent): no token until its client logs in
        DynamicObject seat = save("ysq_rpa_agent", "ysq_agent_type", "studio", "ysq_agent_no", String.valueOf(user),
                "ysq_agent_alias", "张三", "creator", user, "org", org, "ysq_data_status", "-");
        // Once the seat row exists, checklic answers with the user's id.
        assertEquals(user, api("/app/ysq_rpamc/checklic", null, null).getResult());
        // The studio login passes access_token as a header. The stored row keeps it along with the
        // client version, and the status stays -.
        ISearchApiResultVO saved = (ISearchApiResultVO) Host.callApi("/app/ysq_rpamc/studioSave", Map.of("access_token", "AT1"), login("studio", null), null);
        assertEquals(0, saved.getCode());
        DynamicObject db = BusinessDataServiceHelper.loadSingle(seat.getPkValue(), "ysq_rpa_agent");
        assertEquals("-", db.getString("ysq_data_status"));
        assertEquals("AT1", db.getString("ysq_access_token"));
        assertEquals("2023.3.2.0", db.getString("ysq_agent_version"));
    }

    @Test
    void theClientVersionMustBeThePlatforms() {
        // Only version 2023.3.2.0 is activated. Another version and a missing one each get their
        // own message.
        assertEquals(true, get("/ver/ver/activated", null, Map.of("version", "2023.3.2.0")).getJSONObject("result").getBoolean("activated"));
        assertEquals("版本不一致", get("/ver/ver/activated", null, Map.of("version", "2023.3.1.0")).getString("msg"));
        assertEquals("ver参数不能为空", get("/ver/ver/activated", null, Map.of()).getString("msg"));
    }

    @Test
    void aStandardRobotLoginIsRefusedForWantOfALicence() {
        // The licence check is a GET with no token and no parameters, and it answers with code 1
        // and the licence message.
        JSONObject r = get("/standardRobot/std-robot/license/validate", null, null);
        assertEquals(1, r.getIntValue("code"));
        assertEquals("无可用许可，请联系您的管理员。", r.getString("msg"));
    }
}
