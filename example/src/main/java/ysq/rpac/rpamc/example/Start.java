package ysq.rpac.rpamc.example;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * The start: boots the stand-in host, signs a user in, and drives one flow through the project's
 * own classes: a data queue is saved on the queue form, an item is added and claimed through the
 * queue-item controller (designer mode, no robot token), and the queue's item list is opened
 * from the queue list. It prints what the host shows at each step.
 */
public class Start {

    public static void main(String[] args) {
        run();
    }

    /** Runs the flow and returns the item list it ends on. */
    public static ListView run() {
        // Clears the host state so run can be called again.
        Host.reset();
        long org = Host.addOrg("0101", "财务部", null);
        long user = Host.addUser("zhangsan", "张三", org);
        // The timestamp makes each sign-in's key unique.
        Host.signIn(user, org, "example" + System.currentTimeMillis());

        FormView queueForm = Host.openBill("ysq_rpa_queues", null, null);
        queueForm.setValue("ysq_queue_name", "发票池");
        queueForm.setValue("ysq_robots_no_sel", "-deptall-");
        queueForm.click("ysq_btn_save");
        DynamicObject queue = queueForm.getModel().getDataEntity();
        System.out.println("queue form: saved queue " + queue.getString("ysq_queue_name") + " (id " + queue.getPkValue()
                + "), robots tag " + queue.getString("ysq_robots_no_tag") + ", messages " + queueForm.getMessages());

        CustomApiResult<?> added = (CustomApiResult<?>) Host.callController("POST", "/queue/item/addQueueItem", null, null,
                JSON.toJSONString(Map.of("queueName", "发票池", "items", List.of(Map.of("invoiceNo", "FP-0001")))));
        System.out.println("addQueueItem: " + JSON.toJSONString(added.getData()));
        CustomApiResult<?> popped = (CustomApiResult<?>) Host.callController("GET", "/queue/item/popQueueItem", null,
                Map.of("queueName", "发票池", "jobNo", "", "procCode", ""), null);
        System.out.println("popQueueItem: " + JSON.toJSONString(popped.getData()));

        ListView queues = Host.openList("ysq_rpa_queues", null);
        // ysq_query_item acts on the selected queue, so select it first.
        queues.select(queue.getPkValue());
        queues.itemClick("ysq_query_item");
        // The item list is the last form the click showed.
        ListView items = (ListView) queues.lastShownForm();
        System.out.println("queue list -> item list: " + items.getCells());
        return items;
    }
}
