/*
 * Drives the queue screens end to end through the Host harness. Queues are saved through the bill
 * form, items are added through QueueItemServiceHelper.addQueueItem, and results are checked
 * either by querying entities directly or by opening list views. The private helpers are shared by
 * every test, and each test saves its queues before adding items to them. The tests cover robot
 * selection, unique queue names, the item list filtered by queue, cascades on clear and delete,
 * and the per-item log list.
 */
package ysq.rpac.rpamc.plugin.queues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.queueItems.AddQueueItemVO;
import ysq.rpac.rpamc.common.model.queueItems.QueueItemPo;
import ysq.rpac.rpamc.common.servicehelper.QueueItemServiceHelper;

/** The queue screens: the queue bill and list, the item list and the item log list. */
class QueueJobsTest extends HostTestBase {

    /**
     * Opens the queue bill, new when pk is null and otherwise editing that row, fills it in and
     * clicks save. It returns the form so callers can read its messages, title and model values. A
     * null robots argument leaves the bill's default selection untouched.
     */
    private FormView saveQueue(Object pk, String name, String robots) {
        FormView form = Host.openBill("ysq_rpa_queues", pk, null);
        form.setValue("ysq_queue_name", name);
        if (robots != null) {
            form.setValue("ysq_robots_no_sel", robots);
        }
        form.click("ysq_btn_save");
        return form;
    }

    /**
     * Reads the saved row's id by queue name, which relies on names being unique; the
     * duplicate-name test shows that save refuses a taken name.
     */
    private long queueId(String name) {
        return QueryServiceHelper.queryOne("ysq_rpa_queues", "id", new QFilter[]{new QFilter("ysq_queue_name", "=", name)}).getLong("id");
    }

    /** Adds an item as the designer's addQueueItem call does (its row and its "add" log); returns the row. */
    private DynamicObject item(String queueName, String customField) {
        // Builds the same request a studio agent sends, takes the item number of the first
        // returned item, and re-reads that row so callers get both its id and its item number.
        AddQueueItemVO vo = new AddQueueItemVO();
        vo.setQueueName(queueName);
        vo.setItems(customField);
        CdaAgentVO studio = new CdaAgentVO();
        studio.setOrgFid(org);
        studio.setAgentType("studio");
        @SuppressWarnings("unchecked")
        String itemNo = ((List<QueueItemPo>) QueueItemServiceHelper.addQueueItem(vo, studio).getResult()).get(0).getItemNo();
        return QueryServiceHelper.queryOne("ysq_rpa_queues_items", "id,ysq_item_no", new QFilter[]{new QFilter("ysq_item_no", "=", itemNo)});
    }

    /**
     * Reduces rows to their item numbers so that lists of items can be compared with assertEquals,
     * order included.
     */
    private static List<String> itemNos(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("ysq_item_no")).collect(Collectors.toList());
    }

    /**
     * Counts the rows that match all filters; with no filters it counts every row of the entity.
     */
    private static int count(String entity, QFilter... filters) {
        return QueryServiceHelper.query(entity, "id", filters).size();
    }

    @Test
    void queueSavedWithTwoRobotsKeepsTheirTagsAndTheListShowsTheirAliases() {
        // A1 and B2 are made in the test org, while S9 (a standardRobot) and X1 (a robot) go into
        // a second org, so the combo list below can show which agents are offered.
        robot("A1", "Bot A");
        robot("B2", "Bot B");
        long otherOrg = Host.addOrg("02", "分公司", null);
        save("ysq_rpa_agent", "ysq_agent_no", "S9", "ysq_agent_alias", "Std", "ysq_agent_type", "standardRobot", "org", otherOrg);
        save("ysq_rpa_agent", "ysq_agent_no", "X1", "ysq_agent_alias", "Far", "ysq_agent_type", "robot", "org", otherOrg);
        // The value puts the all-robots marker first and A1 after it; save keeps only ",A1,".
        FormView form = saveQueue(null, "发票池", ",-deptall-,A1,");
        assertEquals(",A1,", form.getModel().getValue("ysq_robots_no_sel"));
        form.setValue("ysq_robots_no_sel", ",A1,B2,");
        form.click("ysq_btn_save");
        List<String> choices = ((ComboEdit) form.getControl("ysq_robots_no_sel")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        // The choices are the all-robots marker, both robots of this org and S9, and X1 is not
        // offered; the assertion expects S9 even though it sits in the other org.
        assertEquals(List.of("-deptall-", "A1", "B2", "S9"), choices);
        DynamicObject queue = QueryServiceHelper.queryOne("ysq_rpa_queues", "ysq_robots_no_tag,ysq_agent_alias_tag", null);
        // Each picked code is wrapped in dashes and the codes are joined by commas, so ",A1,B2,"
        // is stored as "-A1-,-B2-". Aliases are tagged the same way, and the list column shows
        // them bare as "Bot A,Bot B".
        assertEquals("-A1-,-B2-", queue.getString("ysq_robots_no_tag"));
        assertEquals("-Bot A-,-Bot B-", queue.getString("ysq_agent_alias_tag"));
        assertEquals("Bot A,Bot B", Host.openList("ysq_rpa_queues", null).getCells().get(0).get("ysq_agent_alias"));
    }

    @Test
    void allRobotsIsChosenAloneStoredBareAndShownByName() {
        FormView form = Host.openBill("ysq_rpa_queues", null, null);
        // A new bill starts with only the all-robots marker selected.
        assertEquals(",-deptall-,", form.getModel().getValue("ysq_robots_no_sel"));
        form.setValue("ysq_queue_name", "全部");
        // This time the marker comes after A1 in the value and wins alone, which is the opposite
        // of the first test, where it came first and was dropped.
        form.setValue("ysq_robots_no_sel", ",A1,-deptall-,");
        assertEquals(",-deptall-,", form.getModel().getValue("ysq_robots_no_sel"));
        form.click("ysq_btn_save");
        DynamicObject queue = QueryServiceHelper.queryOne("ysq_rpa_queues", "ysq_robots_no_tag,ysq_agent_alias_tag", null);
        // All-robots is stored as the bare marker, and the list shows a fixed label in place of
        // agent aliases.
        assertEquals("-deptall-", queue.getString("ysq_robots_no_tag"));
        assertEquals("部门全部机器人", Host.openList("ysq_rpa_queues", null).getCells().get(0).get("ysq_agent_alias"));
    }

    @Test
    void aTakenNameIsRefusedForNewAndRenamedQueuesButAQueueKeepsItsOwn() {
        saveQueue(null, "发票池", null);
        saveQueue(null, "报销池", null);
        // Saving a new queue under a taken name is refused with the name-taken message.
        FormView again = saveQueue(null, "发票池", null);
        assertEquals(List.of("数据空间名已存在。"), again.getMessages());
        long id = queueId("报销池");
        // Re-saving a queue under its own name passes, and the edit form opens modal with the edit
        // title.
        FormView edit = saveQueue(id, "报销池", null);
        assertEquals("编辑数据空间", edit.getTitle());
        assertEquals(ShowType.Modal, edit.getFormShowParameter().getOpenStyle().getShowType());
        assertTrue(edit.getMessages().isEmpty());
        // Renaming into another queue's name is refused as well, so there are still two queues and
        // only one carries that name.
        FormView rename = saveQueue(id, "发票池", null);
        assertEquals(List.of("数据空间名已存在。"), rename.getMessages());
        assertEquals(2, count("ysq_rpa_queues"));
        assertEquals(1, count("ysq_rpa_queues", new QFilter("ysq_queue_name", "=", "发票池")));
    }

    @Test
    void robotsNoAgentMatchesOrNoneAtAllStillSave() {
        // A code that matches no agent is still stored, as "-ZZ-", with an empty alias tag.
        saveQueue(null, "无名", ",ZZ,");
        DynamicObject queue = QueryServiceHelper.queryOne("ysq_rpa_queues", "ysq_robots_no_tag,ysq_agent_alias_tag", null);
        assertEquals("-ZZ-", queue.getString("ysq_robots_no_tag"));
        assertEquals("", queue.getString("ysq_agent_alias_tag"));
        // An empty selection stores a single space in the tag column, and both queues still appear
        // in the list.
        saveQueue(null, "空", "");
        assertEquals(" ", QueryServiceHelper.queryOne("ysq_rpa_queues", "ysq_robots_no_tag",
                new QFilter[]{new QFilter("ysq_queue_name", "=", "空")}).getString("ysq_robots_no_tag"));
        assertEquals(2, Host.openList("ysq_rpa_queues", null).getRows().size());
    }

    @Test
    void theItemListShowsOnlyTheChosenQueuesItems() {
        saveQueue(null, "发票池", null);
        saveQueue(null, "报销池", null);
        long q1 = queueId("发票池");
        item("发票池", "{\"invoiceNo\":\"FP-1\"}");
        item("发票池", "{}");
        String other = item("报销池", "{}").getString("ysq_item_no");
        ListView queues = Host.openList("ysq_rpa_queues", null);
        // The toolbar button needs a selected queue and opens the item list filtered to it.
        queues.select(q1);
        queues.itemClick("ysq_query_item");
        ListView items = (ListView) queues.lastShownForm();
        assertEquals("ysq_rpa_queues_items", items.getEntityName());
        assertEquals(2, items.getRows().size());
        Map<String, Object> first = items.getCells().get(0);
        assertTrue(String.valueOf(first.get("ysq_custom_field")).contains("\"invoiceNo\":\"FP-1\""));
        // Items not yet taken by a job show "-" for both the job number and the agent alias.
        assertEquals("-", first.get("ysq_job_no"));
        assertEquals("-", first.get("ysq_agent_alias"));
        // The operation-column link on a row opens the same item list for that row's queue, here
        // holding only the other queue's item.
        queues.clickOperationColumn("queueitem", queues.getRowIds().indexOf(queueId("报销池")));
        assertEquals(List.of(other), itemNos(((ListView) queues.lastShownForm()).getRows()));
    }

    @Test
    void viewingItemsNeedsOneRowThatStillExists() {
        saveQueue(null, "发票池", null);
        saveQueue(null, "报销池", null);
        ListView queues = Host.openList("ysq_rpa_queues", null);
        // Three failures in turn: no row selected, both rows selected, and a selected row deleted
        // through a second list view, so that this view still shows it. Each failure adds a
        // message and opens no form.
        queues.itemClick("ysq_query_item");
        queues.select(queues.getRowIds().toArray());
        queues.itemClick("ysq_query_item");
        queues.select(queueId("发票池"));
        Host.openList("ysq_rpa_queues", null).select(queueId("发票池")).itemClick("tbldel");
        queues.itemClick("ysq_query_item");
        assertEquals(List.of("请选择要执行的数据。", "只能选择一条数据。", "数据已不存在，请刷新页面。"), queues.getMessages());
        assertTrue(queues.getShownForms().isEmpty());
    }

    @Test
    void clearingEmptiesTheQueueAndItsLogsButKeepsTheQueue() {
        saveQueue(null, "发票池", null);
        saveQueue(null, "报销池", null);
        long q1 = queueId("发票池");
        item("发票池", "{}");
        item("报销池", "{}");
        ListView queues = Host.openList("ysq_rpa_queues", null);
        // Clearing needs a selection. It then removes only the chosen queue's items and its log
        // rows, which are matched by queue name, and keeps both queue rows.
        queues.itemClick("ysq_item_clear");
        assertEquals(List.of("请选择要执行的数据。"), queues.getMessages());
        queues.select(q1).itemClick("ysq_item_clear");
        assertEquals(2, queues.getRows().size());
        assertEquals(0, count("ysq_rpa_queues_items", new QFilter("ysq_sourceId", "=", q1)));
        assertEquals(0, count("ysq_queues_log", new QFilter("ysq_queue_name", "=", "发票池")));
        // Each added item writes one log row, so the other queue's item and its log row are what
        // remain.
        assertEquals(1, count("ysq_rpa_queues_items"));
        assertEquals(1, count("ysq_queues_log"));
    }

    @Test
    void deletingAQueueTakesItsItemsAndLogs() {
        saveQueue(null, "发票池", null);
        saveQueue(null, "报销池", null);
        long q1 = queueId("发票池");
        item("发票池", "{}");
        String other = item("报销池", "{}").getString("ysq_item_no");
        ListView queues = Host.openList("ysq_rpa_queues", null);
        // Deleting a queue removes its items and their log rows, so only the other queue's item
        // number is left in either entity.
        queues.select(q1).itemClick("tbldel");
        assertEquals(List.of(queueId("报销池")), queues.getRowIds());
        assertEquals(List.of(other), itemNos(QueryServiceHelper.query("ysq_rpa_queues_items", "ysq_item_no", null)));
        assertEquals(List.of(other), itemNos(QueryServiceHelper.query("ysq_queues_log", "ysq_item_no", null)));
    }

    @Test
    void deletingItemsTakesTheirLogs() {
        saveQueue(null, "发票池", null);
        long q1 = queueId("发票池");
        DynamicObject i1 = item("发票池", "{}");
        DynamicObject i2 = item("发票池", "{}");
        String kept = item("发票池", "{}").getString("ysq_item_no");
        // Opening the item list with a sourceId parameter shows only that queue's items.
        ListView items = Host.openList("ysq_rpa_queues_items", Map.of("sourceId", q1));
        items.itemClick("tbldel");
        assertEquals(List.of("请选择要执行的数据。"), items.getMessages());
        // Deleting two items also deletes their logs, leaving only the kept item's "add" log row.
        items.select(i1.getPkValue(), i2.getPkValue()).itemClick("tbldel");
        assertEquals(1, items.getRows().size());
        assertEquals(List.of(kept), itemNos(QueryServiceHelper.query("ysq_queues_log", "ysq_item_no", null)));
    }

    @Test
    void anItemsLogListsOnlyThatItem() {
        saveQueue(null, "发票池", null);
        long q1 = queueId("发票池");
        DynamicObject i1 = item("发票池", "{}");
        // A second log row, "pop", is added for i1, so its log list should show "add" and then
        // "pop", and nothing from the later item.
        save("ysq_queues_log", "ysq_item_no", i1.getString("ysq_item_no"), "ysq_queue_name", "发票池", "ysq_action", "pop");
        item("发票池", "{}");
        ListView items = Host.openList("ysq_rpa_queues_items", Map.of("sourceId", q1));
        items.itemClick("ysq_query_log");
        items.select(items.getRowIds().toArray()).itemClick("ysq_query_log");
        items.select(i1.getPkValue()).itemClick("ysq_query_log");
        ListView log = (ListView) items.lastShownForm();
        assertEquals("ysq_queues_log", log.getEntityName());
        assertEquals(List.of("add", "pop"), log.getRows().stream().map(r -> r.getString("ysq_action")).collect(Collectors.toList()));
        // The row is deleted behind the list's back while i1 is still selected, so the next click
        // gets the item-no-longer-exists message. Messages pile up, so all three failures appear
        // in order.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("ysq_rpa_queues_items", new QFilter[]{new QFilter("id", "=", i1.getPkValue())});
        items.itemClick("ysq_query_log");
        assertEquals(List.of("请选择要执行的数据。", "只能选择一条数据。", "此数据项已不存在，请刷新页面后重试。"), items.getMessages());
    }
}
