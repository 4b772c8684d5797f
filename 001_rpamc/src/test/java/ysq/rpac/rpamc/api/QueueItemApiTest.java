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
        CustomApiResult<?> r = (CustomApiResult<?>) Host.callController(method, path, headers, params, body == null ? null : JSON.toJSONString(body));
        return (JSONObject) JSON.toJSON(r.getData());
    }

    private JSONObject pop(String commtoken) {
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
        assertNotEquals(first.getJSONObject("result").getString("itemNo"), second.getJSONObject("result").getString("itemNo"));
        assertEquals(90014, pop(token).getIntValue("code"));
        assertEquals("PC-001", first.getJSONObject("result").getString("robotNo"));
        String itemNo = first.getJSONObject("result").getString("itemNo");
        assertEquals(2, QueryServiceHelper.query("ysq_queues_log", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("ysq_item_no", "=", itemNo)}).size());
    }

    @Test
    void aRobotTheQueueDoesNotNameAndAnUnknownTokenAreRefused() {
        call("POST", "/queue/item/addQueueItem", null, null, Map.of("queueName", "inv_q", "items", Map.of("no", 1)));
        String other = robot("PC-002", "销售1号");
        assertEquals(90006, pop(other).getIntValue("code"));
        assertEquals(1, pop("no-such-token").getIntValue("code"));
        assertEquals(0, pop(null).getIntValue("code"));
    }

    @Test
    void aFailedItemGoesBackUntilItsTriesAreUsedThenDeleteRemovesIt() {
        save("ysq_rpa_queues", "ysq_queue_name", "retry_q", "ysq_robots_no_tag", "-deptall-", "org", org, "ysq_fail_try_times", 1L);
        call("POST", "/queue/item/addQueueItem", null, null, Map.of("queueName", "retry_q", "items", Map.of("no", 1)));
        Map<String, Object> popParams = Map.of("queueName", "retry_q", "jobNo", "J1", "procCode", "invoice");
        String itemNo = call("GET", "/queue/item/popQueueItem", null, popParams, null).getJSONObject("result").getString("itemNo");
        Map<String, Object> failed = Map.of("queueName", "retry_q", "itemNo", itemNo, "status", "failed", "result", "超时");
        assertEquals("pending", call("POST", "/queue/item/updateQueueItem", null, null, failed).getJSONObject("result").getString("status"));
        call("GET", "/queue/item/popQueueItem", null, popParams, null);
        assertEquals("failed", call("POST", "/queue/item/updateQueueItem", null, null, failed).getJSONObject("result").getString("status"));
        assertEquals(0, call("POST", "/queue/item/deleteQueueItem", null, null, Map.of("queueName", "retry_q", "itemNos", List.of(itemNo))).getIntValue("code"));
        assertEquals(0, QueryServiceHelper.query("ysq_rpa_queues_items", "id", null).size());
    }
}
