/*
 * Tests the queue-item controller under /queue/item through Host.callController: add, pop, update,
 * delete and list, plus the ysq_queues_log rows they write. Before each test robot PC-001 gets a
 * token and queue inv_q is saved with robot tag -PC-001-. Some tests add their own queues tagged
 * -deptall- with a retry count or an item limit. call serialises a body to JSON and unwraps the
 * CustomApiResult data, and pop claims from inv_q with job J1 and process invoice. The assertions
 * pin the numeric code of each refusal and the action, robot, agent type, job and status logged by
 * each call.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;

/** The queue-item controller: items are added, each claimed once, updated and deleted, and logged. */
class QueueItemApiTest extends HostTestBase {
    private String token;

    @BeforeEach
    void queue() {
        token = robot("PC-001", "财务1号");
        save("ysq_rpa_queues", "ysq_queue_name", "inv_q", "ysq_robots_no_tag", "-PC-001-", "org", org);
    }

    private JSONObject call(String method, String path, Map<String, String> headers, Map<String, Object> params, Object body) {
        // A null body is sent as null rather than being serialised.
        CustomApiResult<?> r = (CustomApiResult<?>) Host.callController(method, path, headers, params, body == null ? null : JSON.toJSONString(body));
        return (JSONObject) JSON.toJSON(r.getData());
    }

    private JSONObject pop(String commtoken) {
        // A null token sends no header map; such a pop still claims an item and is logged with
        // agent type studio.
        return call("GET", "/queue/item/popQueueItem", commtoken == null ? null : Map.of("commtoken", commtoken),
                Map.of("queueName", "inv_q", "jobNo", "J1", "procCode", "invoice"), null);
    }

    @Test
    void eachItemIsClaimedOnceAndTheLogShowsIt() {
        JSONObject added = call("POST", "/queue/item/addQueueItem", Map.of("commtoken", token), null,
                Map.of("queueName", "inv_q", "items", List.of(Map.of("no", 1), Map.of("no", 2))));
        assertEquals(0, added.getIntValue("code"));
        JSONObject first = pop(token);
        JSONObject second = pop(token);
        assertEquals("running", first.getJSONObject("result").getString("status"));
        // Two pops give different item numbers, and a third pop, with both items claimed, returns
        // 90014.
        assertNotEquals(first.getJSONObject("result").getString("itemNo"), second.getJSONObject("result").getString("itemNo"));
        assertEquals(90014, pop(token).getIntValue("code"));
        assertEquals("PC-001", first.getJSONObject("result").getString("robotNo"));
        String itemNo = first.getJSONObject("result").getString("itemNo");
        // The claimed item has two log rows, one for add and one for pop.
        assertEquals(2, QueryServiceHelper.query("ysq_queues_log", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("ysq_item_no", "=", itemNo)}).size());
    }

    @Test
    void aRobotTheQueueDoesNotNameAndAnUnknownTokenAreRefused() {
        // items may be a single map instead of a list.
        call("POST", "/queue/item/addQueueItem", null, null, Map.of("queueName", "inv_q", "items", Map.of("no", 1)));
        String other = robot("PC-002", "销售1号");
        // PC-002 is not in the queue's tag and gets 90006; an unknown token gets 1 and no token
        // gets 0.
        assertEquals(90006, pop(other).getIntValue("code"));
        assertEquals(1, pop("no-such-token").getIntValue("code"));
        assertEquals(0, pop(null).getIntValue("code"));
    }

    @Test
    void aFailedItemGoesBackUntilItsTriesAreUsedThenDeleteRemovesIt() {
        // ysq_fail_try_times 1 lets a failed item go back once: the first failed update returns
        // pending, and the second, after a fresh pop, returns failed.
        save("ysq_rpa_queues", "ysq_queue_name", "retry_q", "ysq_robots_no_tag", "-deptall-", "org", org, "ysq_fail_try_times", 1L);
        call("POST", "/queue/item/addQueueItem", null, null, Map.of("queueName", "retry_q", "items", Map.of("no", 1)));
        Map<String, Object> popParams = Map.of("queueName", "retry_q", "jobNo", "J1", "procCode", "invoice");
        String itemNo = call("GET", "/queue/item/popQueueItem", null, popParams, null).getJSONObject("result").getString("itemNo");
        Map<String, Object> failed = Map.of("queueName", "retry_q", "itemNo", itemNo, "status", "failed", "result", "超时");
        assertEquals("pending", call("POST", "/queue/item/updateQueueItem", null, null, failed).getJSONObject("result").getString("status"));
        call("GET", "/queue/item/popQueueItem", null, popParams, null);
        assertEquals("failed", call("POST", "/queue/item/updateQueueItem", null, null, failed).getJSONObject("result").getString("status"));
        // Delete takes a list of item numbers and leaves no item rows behind.
        assertEquals(0, call("POST", "/queue/item/deleteQueueItem", null, null, Map.of("queueName", "retry_q", "itemNos", List.of(itemNo))).getIntValue("code"));
        assertEquals(0, QueryServiceHelper.query("ysq_rpa_queues_items", "id", null).size());
    }

    private JSONObject post(String route, Map<String, String> headers, Object body) {
        return call("POST", "/queue/item/" + route, headers, null, body);
    }

    @Test
    void listShowsTheQueuesItemsBySucc() {
        post("addQueueItem", null, Map.of("queueName", "inv_q", "items", List.of(Map.of("no", 1), Map.of("no", 2))));
        String done = pop(token).getJSONObject("result").getString("itemNo");
        // An update with status success is what the list filter value succ finds.
        post("updateQueueItem", Map.of("commtoken", token), Map.of("queueName", "inv_q", "itemNo", done, "status", "success"));
        JSONObject all = post("listQueueItem", Map.of("commtoken", token), Map.of("queueName", "inv_q")).getJSONObject("result");
        assertEquals(2, all.getIntValue("total"));
        JSONObject succ = post("listQueueItem", null, Map.of("queueName", "inv_q", "status", "succ")).getJSONObject("result");
        assertEquals(1, succ.getIntValue("total"));
        assertEquals(done, succ.getJSONArray("items").getJSONObject(0).getString("itemNo"));
        // An unknown token on list returns code 1.
        assertEquals(1, post("listQueueItem", Map.of("commtoken", "no-such-token"), Map.of("queueName", "inv_q")).getIntValue("code"));
    }

    @Test
    void badInputIsRefusedWithItsCode() {
        save("ysq_rpa_queues", "ysq_queue_name", "small_q", "ysq_robots_no_tag", "-deptall-", "org", org, "ysq_queue_max_items", 1L);
        // Unknown queue gives 30001, empty items 90007, unparsable items 90001, a day/month/year
        // deadline 90013, and two items into a queue whose ysq_queue_max_items is 1 give 90015.
        assertEquals(30001, post("addQueueItem", null, Map.of("queueName", "no_q", "items", Map.of("no", 1))).getIntValue("code"));
        assertEquals(90007, post("addQueueItem", null, Map.of("queueName", "inv_q", "items", "")).getIntValue("code"));
        assertEquals(90001, post("addQueueItem", null, Map.of("queueName", "inv_q", "items", "{no")).getIntValue("code"));
        assertEquals(90013, post("addQueueItem", null, Map.of("queueName", "inv_q", "items", "{}", "deadline", "31/12/2030")).getIntValue("code"));
        assertEquals(90015, post("addQueueItem", null, Map.of("queueName", "small_q", "items", "[{},{}]")).getIntValue("code"));
        // One item fits small_q's limit of 1 and is claimed next for the update checks.
        post("addQueueItem", null, Map.of("queueName", "small_q", "items", "{}"));
        // A pop with a token but no jobNo returns 90012.
        JSONObject noJob = call("GET", "/queue/item/popQueueItem", Map.of("commtoken", token), Map.of("queueName", "inv_q"), null);
        assertEquals(90012, noJob.getIntValue("code"));
        String itemNo = call("GET", "/queue/item/popQueueItem", null, Map.of("queueName", "small_q"), null).getJSONObject("result").getString("itemNo");
        // Failing the item in small_q returns 90017, and updating that item number under inv_q
        // with the robot's token returns 90020.
        assertEquals(90017, post("updateQueueItem", null, Map.of("queueName", "small_q", "itemNo", itemNo, "status", "failed")).getIntValue("code"));
        assertEquals(90020, post("updateQueueItem", Map.of("commtoken", token), Map.of("queueName", "inv_q", "itemNo", itemNo, "status", "success")).getIntValue("code"));
        // An empty itemNos list returns 90010.
        assertEquals(90010, post("deleteQueueItem", null, Map.of("queueName", "small_q", "itemNos", List.of())).getIntValue("code"));
    }

    @Test
    void eachCallLogsWhoDidWhatToTheItem() {
        post("addQueueItem", Map.of("commtoken", token), Map.of("queueName", "inv_q", "items", "{}", "jobNo", "J0"));
        String itemNo = pop(null).getJSONObject("result").getString("itemNo");
        post("updateQueueItem", Map.of("commtoken", token), Map.of("queueName", "inv_q", "itemNo", itemNo, "status", "success", "jobNo", "J1"));
        post("deleteQueueItem", null, Map.of("queueName", "inv_q", "itemNos", List.of(itemNo)));
        // Each log row is joined as action/robot/agent type/job/status, in the order the query
        // returns them.
        List<String> log = QueryServiceHelper.query("ysq_queues_log", "ysq_action,ysq_robot_no,ysq_agent_type,ysq_job_no,ysq_status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("ysq_item_no", "=", itemNo)}).stream()
                .map(r -> String.join("/", r.getString("ysq_action"), r.getString("ysq_robot_no"), r.getString("ysq_agent_type"),
                        r.getString("ysq_job_no"), r.getString("ysq_status"))).collect(java.util.stream.Collectors.toList());
        // Calls with the robot's token log the name given to robot() and type robot, while calls
        // without a token log a dash and type studio; delete keeps the item's last status and logs
        // no job.
        assertEquals(List.of("add/财务1号/robot/J0/pending", "pop/-/studio/J1/running", "update/财务1号/robot/J1/success",
                "delete/-/studio/-/success"), log);
    }
}
