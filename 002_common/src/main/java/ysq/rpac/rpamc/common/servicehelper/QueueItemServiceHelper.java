/*
 * Serves list, add, pop, update and delete requests on data items of a named queue. Each public
 * method first resolves the queue through getQueue, which also checks the caller's permission, and
 * then works on item rows linked to the queue by ysq_sourceId. Every change is followed by
 * writeLog, which hands the items to EsUtils. An item starts pending, popQueueItem makes it
 * running and counts the run, and updateQueueItem ends it as success or failed or sends it back to
 * pending. Pops on one queue are serialized by a distributed lock, and every refusal is raised
 * through error.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.ItemQueueStatusEnums;
import ysq.rpac.rpamc.common.enums.RedisLockKeysEnums;
import ysq.rpac.rpamc.common.enums.ResultStatusEnums;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.model.queueItems.AddQueueItemVO;
import ysq.rpac.rpamc.common.model.queueItems.DeleteQueueItemVO;
import ysq.rpac.rpamc.common.model.queueItems.QueueItemPo;
import ysq.rpac.rpamc.common.model.queueItems.QueueItemQueryVO;
import ysq.rpac.rpamc.common.model.queueItems.UpdateQueueItemVO;
import ysq.rpac.rpamc.common.utils.EsUtils;

/**
 * 数据队列(数据空间)数据项的机器人/设计器接口逻辑。
 * 调用方带 commtoken 时 agent 是机器人(有 agentNo)，否则只有 orgFid 与 agentType "studio"。
 * 出错时抛 KDException，错误码为 ResultStatusEnums 的数字码。
 */
public class QueueItemServiceHelper {

    private static Log log = LogFactory.getLog(QueueItemServiceHelper.class);

    private static final String QUEUE_ENTITY = "ysq_rpa_queues";
    private static final String ITEM_ENTITY = "ysq_rpa_queues_items";

    /**
     * Only the fields that the permission check, the item limit and the retry default need.
     */
    private static final String QUEUE_FIELDS = "id,ysq_queue_name,ysq_robots_no_tag,ysq_fail_try_times,ysq_queue_max_items,org";
    /**
     * Full item field list, used both to load items for saving and by toPo; a field missing here
     * would be neither loaded nor returned.
     */
    private static final String ITEM_FIELDS = "id,ysq_sourceId,ysq_queue_name,ysq_item_no,ysq_custom_field_tag,ysq_status,"
            + "ysq_priority,ysq_deadline,ysq_start_time,ysq_end_time,ysq_run_times,ysq_fail_try_times,ysq_queue_max_items,"
            + "ysq_faildesc,ysq_job_no,ysq_proc_code,ysq_proc_name,ysq_robot_no,ysq_agent_alias,ysq_agent_type,org,createtime";

    /** 失败状态，ItemQueueStatusEnums 中没有对应项，与任务状态同值 */
    private static final String STATUS_FAILED = RpaJobStatusEnums.FAILED.getCode();

    /** 优先级，从高到低；取数据项时按此顺序 */
    private static final String[] PRIORITY_ORDER = {"higher", "high", "middle"};
    /**
     * Used when a request gives no priority; it must stay one of PRIORITY_ORDER, or every default
     * add would be refused.
     */
    private static final String DEFAULT_PRIORITY = "middle";

    /**
     * Parsed strictly by parseDeadline; the whole text must match this pattern.
     */
    private static final String DEADLINE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Page size used for a missing or non-positive size; larger requests are capped at
     * MAX_PAGE_SIZE.
     */
    private static final int DEFAULT_PAGE_SIZE = 15;
    private static final int MAX_PAGE_SIZE = 100;

    /**
     * Action names passed to the ES log, one per public operation that reads or writes items.
     */
    private static final String ACTION_ADD = "add";
    private static final String ACTION_POP = "pop";
    private static final String ACTION_UPDATE = "update";
    private static final String ACTION_DELETE = "delete";

    /**
     * 分页查询队列的数据项，按创建时间先后。返回 {total, page, size, items}。
     */
    public static ISearchCustomApiResultVO listQueueItem(QueueItemQueryVO query, CdaAgentVO agent) {
        // A null query is reported as a missing queue name, like the other null requests.
        if (query == null) {
            throw error(ResultStatusEnums.QUEUE_NAME_IS_NULL);
        }
        DynamicObject queue = getQueue(query.getQueueName(), agent);
        QFilter filter = new QFilter("ysq_sourceId", "=", queue.getLong("id"));
        if (StringUtils.isNotBlank(query.getStatus())) {
            // Status and item number filters are trimmed exact matches and apply only when given.
            filter.and(new QFilter("ysq_status", "=", query.getStatus().trim()));
        }
        if (StringUtils.isNotBlank(query.getItemNo())) {
            filter.and(new QFilter("ysq_item_no", "=", query.getItemNo().trim()));
        }
        // All matching rows are read and the page is cut in memory; ordering by createtime then id
        // keeps pages stable when several items share a creation time.
        DynamicObjectCollection rows = QueryServiceHelper.query(ITEM_ENTITY, ITEM_FIELDS, new QFilter[]{filter},
                "createtime,id");
        // Example: 40 rows, page 3 and size 15 give from 30 and to 40, so 10 items; page 5 gives
        // from min(60, 40) = 40 and an empty list. The long multiplication keeps a huge page
        // number from overflowing int.
        int page = query.getPage() == null || query.getPage() <= 0 ? 1 : query.getPage();
        int size = query.getSize() == null || query.getSize() <= 0 ? DEFAULT_PAGE_SIZE : Math.min(query.getSize(), MAX_PAGE_SIZE);
        int from = (int) Math.min((long) (page - 1) * size, rows.size());
        int to = Math.min(from + size, rows.size());
        List<QueueItemPo> items = new ArrayList<>();
        for (int i = from; i < to; i++) {
            items.add(toPo(rows.get(i)));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // total is the count of all matching rows, not of the page.
        result.put("total", rows.size());
        result.put("page", page);
        result.put("size", size);
        result.put("items", items);
        return ISearchCustomApiResultVO.success(result);
    }

    /**
     * 新增数据项：items 中每个 JSON 对象成为一个等待运行的数据项，编号由服务端生成。
     * 队列设有最大数据项数(ysq_queue_max_items > 0)时，队列中已有的数据项加上新增的不能超过它。
     * 返回新增的数据项列表。
     */
    public static ISearchCustomApiResultVO addQueueItem(AddQueueItemVO vo, CdaAgentVO agent) {
        if (vo == null) {
            throw error(ResultStatusEnums.QUEUE_NAME_IS_NULL);
        }
        DynamicObject queue = getQueue(vo.getQueueName(), agent);
        // Parsing and the priority and deadline checks all happen before the count query, so bad
        // input fails without touching stored items.
        List<JSONObject> contents = parseItems(vo.getItems());
        String priority = StringUtils.isBlank(vo.getPriority()) ? DEFAULT_PRIORITY : vo.getPriority().trim();
        // An unknown priority ranks at PRIORITY_ORDER.length (for example "low" gives 3) and is
        // refused.
        if (priorityRank(priority) == PRIORITY_ORDER.length) {
            throw error(ResultStatusEnums.QUEUE_DATA_ERR);
        }
        Date deadline = null;
        if (StringUtils.isNotBlank(vo.getDeadline())) {
            deadline = parseDeadline(vo.getDeadline().trim());
        }
        long queueId = queue.getLong("id");
        long maxItems = queue.getLong("ysq_queue_max_items");
        // Zero or less means no limit. Items of every status count: with a limit of 100, 98 stored
        // items and 3 new ones make 101, which exceeds the limit, so nothing is added.
        if (maxItems > 0) {
            int count = QueryServiceHelper.query(ITEM_ENTITY, "id",
                    new QFilter[]{new QFilter("ysq_sourceId", "=", queueId)}).size();
            if (count + contents.size() > maxItems) {
                throw error(ResultStatusEnums.QUEUE_MAX_ITEMS);
            }
        }
        // A queue without an org takes the caller's org.
        Long orgId = BaseVO.getOrgId(queue);
        if (orgId == null || orgId == 0L) {
            orgId = agent.getOrgFid();
        }
        Date now = new Date();
        List<DynamicObject> items = new ArrayList<>();
        for (JSONObject content : contents) {
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject(ITEM_ENTITY);
            item.set("ysq_sourceId", queueId);
            item.set("ysq_queue_name", queue.getString("ysq_queue_name"));
            // The item number is made here; any number the client puts in the JSON stays inside
            // the custom field.
            item.set("ysq_item_no", EsUtils.xuuid());
            // Each JSON object is stored as its re-serialized text.
            item.set("ysq_custom_field_tag", content.toJSONString());
            item.set("ysq_status", ItemQueueStatusEnums.PENDING.getCode());
            item.set("ysq_priority", priority);
            item.set("ysq_deadline", deadline);
            item.set("ysq_start_time", null);
            item.set("ysq_end_time", null);
            item.set("ysq_run_times", 0L);
            // The retry count and item limit are copied from the queue at this moment, so later
            // queue changes do not affect existing items.
            item.set("ysq_fail_try_times", queue.getLong("ysq_fail_try_times"));
            item.set("ysq_queue_max_items", maxItems);
            item.set("ysq_faildesc", "");
            item.set("ysq_job_no", "");
            item.set("ysq_proc_code", "");
            item.set("ysq_proc_name", "");
            item.set("ysq_robot_no", "");
            item.set("ysq_agent_alias", "");
            item.set("ysq_agent_type", "");
            item.set("org", orgId);
            // All items of one request share this createtime, so popQueueItem orders them among
            // themselves by id.
            item.set("createtime", now);
            items.add(item);
        }
        // All new items are saved in a single call before the log is written.
        SaveServiceHelper.save(items.toArray(new DynamicObject[0]));
        writeLog(items, ACTION_ADD, agent, vo.getJobNo(), vo.getProcCode(), "新增数据项");
        List<QueueItemPo> result = new ArrayList<>();
        for (DynamicObject item : items) {
            result.add(toPo(item));
        }
        return ISearchCustomApiResultVO.success(result);
    }

    /**
     * 取出下一个等待运行的数据项(优先级高的先，同优先级先建的先)，置为正在运行并记下机器人、任务与流程。
     * 同一队列的取出在锁内进行，一个数据项只会被取出一次。队列中没有等待运行的数据项时报 QUEUE_DATA_NOT_EXIST。
     */
    public static ISearchCustomApiResultVO popQueueItem(String queueName, CdaAgentVO agent, String jobNo, String procCode) {
        DynamicObject queue = getQueue(queueName, agent);
        // Job number and process code are required only from robots; a designer caller may leave
        // them out, and a null value is stored as an empty string.
        if (StringUtils.isNotBlank(agent.getAgentNo())) {
            if (StringUtils.isBlank(jobNo)) {
                throw error(ResultStatusEnums.QUEUE_JOB_NO_IS_NULL);
            }
            if (StringUtils.isBlank(procCode)) {
                throw error(ResultStatusEnums.QUEUE_PROC_CODE_IS_NULL);
            }
        }
        // The lock key joins the account id and the queue name, so pops on different queues or
        // accounts do not block each other.
        String key = RedisLockKeysEnums.KEY_HEAD.getKey() + RequestContext.get().getAccountId() + "/"
                + RedisLockKeysEnums.REDIS_POP_QUEUE_HEAD.getKey() + queue.getString("ysq_queue_name");
        DynamicObject item;
        DLock lock = DLock.create(key);
        try {
            // unlock runs in the inner finally and close in the outer one, so the lock is released
            // and closed even when takeNextPending throws because nothing is pending.
            lock.lock();
            try {
                item = takeNextPending(queue.getLong("id"));
                Date now = new Date();
                // Status, start time and counters are changed and saved while the lock is held, so
                // no second caller can pick the same pending item.
                item.set("ysq_status", ItemQueueStatusEnums.RUNNING.getCode());
                item.set("ysq_start_time", now);
                // Any end time left from an earlier run is cleared.
                item.set("ysq_end_time", null);
                // run_times counts pops; updateQueueItem compares it with the item's retry count.
                item.set("ysq_run_times", item.getLong("ysq_run_times") + 1);
                item.set("ysq_robot_no", StringUtils.defaultString(agent.getAgentNo()));
                item.set("ysq_agent_alias", StringUtils.defaultString(agent.getAgentAlias()));
                item.set("ysq_agent_type", StringUtils.defaultString(agent.getAgentType()));
                item.set("ysq_job_no", StringUtils.defaultString(jobNo));
                item.set("ysq_proc_code", StringUtils.defaultString(procCode));
                item.set("ysq_proc_name", procName(procCode));
                SaveServiceHelper.save(new DynamicObject[]{item});
            } finally {
                lock.unlock();
            }
        } finally {
            lock.close();
        }
        // The log is written after the lock is released.
        List<DynamicObject> logged = new ArrayList<>();
        logged.add(item);
        writeLog(logged, ACTION_POP, agent, jobNo, procCode, "取出数据项");
        return ISearchCustomApiResultVO.success(toPo(item));
    }

    /**
     * 回写数据项的处理结果。status 为 success、failed 或 pending(重新排队)。
     * failed 时 result(失败原因)必填；运行次数未超过数据项的失败重试次数时，数据项回到等待运行，否则为失败。
     * 返回更新后的数据项。
     */
    public static ISearchCustomApiResultVO updateQueueItem(UpdateQueueItemVO vo, CdaAgentVO agent) {
        if (vo == null) {
            throw error(ResultStatusEnums.QUEUE_NAME_IS_NULL);
        }
        if (StringUtils.isBlank(vo.getQueueName())) {
            throw error(ResultStatusEnums.QUEUE_NAME_IS_NULL);
        }
        if (StringUtils.isBlank(vo.getItemNo())) {
            throw error(ResultStatusEnums.QUEUE_ITEM_NO_IS_NULL);
        }
        if (StringUtils.isBlank(vo.getStatus())) {
            throw error(ResultStatusEnums.QUEUE_STATUS_NOLL);
        }
        // Only success, failed and pending are accepted, after trimming.
        String status = vo.getStatus().trim();
        String success = ItemQueueStatusEnums.SUCC.getCode();
        String pending = ItemQueueStatusEnums.PENDING.getCode();
        if (!success.equals(status) && !STATUS_FAILED.equals(status) && !pending.equals(status)) {
            throw error(ResultStatusEnums.QUEUE_DATA_ERR);
        }
        if (STATUS_FAILED.equals(status) && StringUtils.isBlank(vo.getResult())) {
            throw error(ResultStatusEnums.QUEUE_RESULT_NOLL);
        }
        String customField = null;
        // The custom field text must be a JSON object; it is checked and normalized before the
        // queue is loaded.
        if (StringUtils.isNotBlank(vo.getCustomField())) {
            customField = parseObject(vo.getCustomField()).toJSONString();
        }
        DynamicObject queue = getQueue(vo.getQueueName(), agent);
        List<DynamicObject> items = loadItems(queue, Arrays.asList(vo.getItemNo().trim()));
        DynamicObject item = items.get(0);

        String result = StringUtils.defaultString(vo.getResult());
        String newStatus = status;
        // Example with ysq_fail_try_times 2: after the first pop run_times is 1, so a failed
        // report returns the item to pending. The second pop behaves the same way. After the third
        // pop, 3 > 2, so the item stays failed.
        if (STATUS_FAILED.equals(status)
                && item.getLong("ysq_run_times") <= item.getLong("ysq_fail_try_times")) {
            newStatus = pending;
        }
        item.set("ysq_status", newStatus);
        // The end time follows the requested status, so a failure sent back to pending still gets
        // an end time, while an explicit pending report keeps the old one.
        if (!pending.equals(status)) {
            item.set("ysq_end_time", new Date());
        }
        // Failure text is kept only for a failed report; any other status clears it.
        item.set("ysq_faildesc", STATUS_FAILED.equals(status) ? result : "");
        // An absent custom field leaves the stored one unchanged.
        if (customField != null) {
            item.set("ysq_custom_field_tag", customField);
        }
        SaveServiceHelper.save(new DynamicObject[]{item});

        StringBuilder detail = new StringBuilder("更新数据项状态为").append(status);
        // The log names both statuses when a failure was turned into a retry.
        if (!newStatus.equals(status)) {
            detail.append("，重试，状态置为").append(newStatus);
        }
        if (StringUtils.isNotBlank(result)) {
            detail.append("：").append(result);
        }
        writeLog(items, ACTION_UPDATE, agent, vo.getJobNo(), vo.getProcCode(), detail.toString());
        return ISearchCustomApiResultVO.success(toPo(item));
    }

    /**
     * 删除队列中的数据项(按数据项编号)，先逐个校验，全部属于该队列才删除。返回删除的数据项编号。
     */
    public static ISearchCustomApiResultVO deleteQueueItem(DeleteQueueItemVO vo, CdaAgentVO agent) {
        if (vo == null) {
            throw error(ResultStatusEnums.QUEUE_NAME_IS_NULL);
        }
        if (StringUtils.isBlank(vo.getQueueName())) {
            throw error(ResultStatusEnums.QUEUE_NAME_IS_NULL);
        }
        // Blank numbers are dropped and the rest trimmed; duplicates are removed while the request
        // order is kept.
        Set<String> itemNos = new LinkedHashSet<>();
        if (vo.getItemNos() != null) {
            for (String itemNo : vo.getItemNos()) {
                if (StringUtils.isNotBlank(itemNo)) {
                    itemNos.add(itemNo.trim());
                }
            }
        }
        if (itemNos.isEmpty()) {
            throw error(ResultStatusEnums.QUEUE_ITEM_NO_IS_NULL);
        }
        DynamicObject queue = getQueue(vo.getQueueName(), agent);
        // loadItems throws at the first bad number, so either every listed item is deleted or none
        // is.
        List<DynamicObject> items = loadItems(queue, new ArrayList<>(itemNos));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject item : items) {
            ids.add(item.getLong("id"));
        }
        // The log is written before the delete, while the item objects still hold their data.
        writeLog(items, ACTION_DELETE, agent, vo.getJobNo(), vo.getProcCode(), "删除数据项");
        DeleteServiceHelper.delete(ITEM_ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
        // Returns the cleaned numbers, not the raw request list.
        return ISearchCustomApiResultVO.success(new ArrayList<>(itemNos));
    }

    /**
     * 按名称取队列并校验调用方权限。
     */
    private static DynamicObject getQueue(String queueName, CdaAgentVO agent) {
        if (StringUtils.isBlank(queueName)) {
            throw error(ResultStatusEnums.QUEUE_NAME_IS_NULL);
        }
        // Matches the trimmed name exactly; queryOne returns a single row.
        DynamicObject queue = QueryServiceHelper.queryOne(QUEUE_ENTITY, QUEUE_FIELDS,
                new QFilter[]{new QFilter("ysq_queue_name", "=", queueName.trim())});
        if (queue == null) {
            throw error(ResultStatusEnums.QUEUE_NOT_EXITS);
        }
        if (!hasPermission(queue, agent)) {
            throw error(ResultStatusEnums.QUEUE_NO_PERMISSION);
        }
        return queue;
    }

    /**
     * 机器人(有编号)：编号("-no-")在队列的 ysq_robots_no_tag 中，或队列对部门全部机器人开放且机器人组织在队列组织及其下级内。
     * 没有编号的调用方(设计器)：其组织在队列组织及其下级内。
     */
    private static boolean hasPermission(DynamicObject queue, CdaAgentVO agent) {
        if (agent == null) {
            return false;
        }
        Set<String> robots = new HashSet<>();
        // The tag is a comma-separated list; blank entries are skipped and the others trimmed.
        for (String no : queue.getString("ysq_robots_no_tag").split(",")) {
            if (StringUtils.isNotBlank(no)) {
                robots.add(no.trim());
            }
        }
        boolean robot = StringUtils.isNotBlank(agent.getAgentNo());
        // The robot is matched by its extended number, not by getAgentNo.
        if (robot && robots.contains(agent.getExtendAgentNo())) {
            return true;
        }
        // A listed robot was accepted above. An unlisted robot goes on only when the queue lists
        // DEPTALL, and it then still needs the org check below. A caller without an agent number
        // always goes to the org check.
        if (robot && !robots.contains(RobotRangeEnums.DEPTALL.getCode())) {
            return false;
        }
        Long queueOrgId = BaseVO.getOrgId(queue);
        Long agentOrgId = agent.getOrgFid();
        // A missing org on either side denies access.
        if (queueOrgId == null || queueOrgId == 0L || agentOrgId == null) {
            return false;
        }
        // Access holds when the caller's org is among those getChildOrg returns for the queue's
        // org.
        List<Long> orgs = OrgServiceHelper.getChildOrg(queueOrgId);
        return orgs != null && orgs.contains(agentOrgId);
    }

    /**
     * 取出并返回队列中下一个等待运行的数据项(完整对象)，没有时报 QUEUE_DATA_NOT_EXIST。调用方持有队列锁。
     */
    private static DynamicObject takeNextPending(long queueId) {
        QFilter filter = new QFilter("ysq_sourceId", "=", queueId);
        filter.and(new QFilter("ysq_status", "=", ItemQueueStatusEnums.PENDING.getCode()));
        // Only id, priority and creation time are read to choose the item; the full object is
        // loaded afterwards.
        DynamicObjectCollection rows = QueryServiceHelper.query(ITEM_ENTITY, "id,ysq_priority,createtime",
                new QFilter[]{filter});
        if (rows.isEmpty()) {
            throw error(ResultStatusEnums.QUEUE_DATA_NOT_EXIST);
        }
        List<DynamicObject> sorted = new ArrayList<>(rows);
        // Order is priority rank ascending, then createtime with nulls last, then id. A high item
        // created later still comes before a middle one created earlier, and an unknown priority
        // sorts after middle.
        sorted.sort(Comparator.comparingInt((DynamicObject row) -> priorityRank(row.getString("ysq_priority")))
                .thenComparing(row -> row.getDate("createtime"), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingLong(row -> row.getLong("id")));
        long id = sorted.get(0).getLong("id");
        // The chosen row is loaded as a full object so the caller can change and save it.
        DynamicObject[] items = BusinessDataServiceHelper.load(ITEM_ENTITY, ITEM_FIELDS,
                new QFilter[]{new QFilter("id", "=", id)});
        // The status is checked again on the loaded object, since it is read separately from the
        // query above; if the item is no longer pending, the pop is refused instead of trying the
        // next row.
        if (items.length == 0 || !ItemQueueStatusEnums.PENDING.getCode().equals(items[0].getString("ysq_status"))) {
            throw error(ResultStatusEnums.QUEUE_DATA_NOT_EXIST);
        }
        return items[0];
    }

    /**
     * 按编号取队列中的数据项(完整对象，顺序同 itemNos)。编号不存在报 QUEUE_DATA_NOT_EXIST，属于其他队列报 QUEUE_ITEM_NOTMATCH。
     */
    private static List<DynamicObject> loadItems(DynamicObject queue, List<String> itemNos) {
        // One load covers all numbers; the result may include items of other queues with the same
        // number.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ITEM_ENTITY, ITEM_FIELDS,
                new QFilter[]{new QFilter("ysq_item_no", "in", itemNos)});
        long queueId = queue.getLong("id");
        List<DynamicObject> items = new ArrayList<>();
        // Results follow the order of itemNos.
        for (String itemNo : itemNos) {
            DynamicObject found = null;
            boolean otherQueue = false;
            for (DynamicObject item : loaded) {
                if (itemNo.equals(item.getString("ysq_item_no"))) {
                    // A match in this queue wins even if the same number also exists in another
                    // queue; otherQueue matters only when nothing matches here.
                    if (item.getLong("ysq_sourceId") == queueId) {
                        found = item;
                        break;
                    }
                    otherQueue = true;
                }
            }
            if (found == null) {
                // A number found only in another queue gives QUEUE_ITEM_NOTMATCH; a number found
                // nowhere gives QUEUE_DATA_NOT_EXIST.
                throw error(otherQueue ? ResultStatusEnums.QUEUE_ITEM_NOTMATCH : ResultStatusEnums.QUEUE_DATA_NOT_EXIST);
            }
            items.add(found);
        }
        return items;
    }

    /**
     * items 为一个 JSON 对象或非空的 JSON 对象数组。
     */
    private static List<JSONObject> parseItems(String items) {
        if (StringUtils.isBlank(items)) {
            throw error(ResultStatusEnums.QUEUE_ITEMS_IS_NULL);
        }
        Object parsed;
        try {
            // Malformed JSON surfaces as QUEUE_PARAMETER_NOT_JSON.
            parsed = JSON.parse(items.trim());
        } catch (JSONException e) {
            throw error(ResultStatusEnums.QUEUE_PARAMETER_NOT_JSON);
        }
        List<JSONObject> list = new ArrayList<>();
        if (parsed instanceof JSONObject) {
            list.add((JSONObject) parsed);
        } else if (parsed instanceof JSONArray) {
            for (Object one : (JSONArray) parsed) {
                if (!(one instanceof JSONObject)) {
                    throw error(ResultStatusEnums.QUEUE_ITEMS_ERROR);
                }
                list.add((JSONObject) one);
            }
        }
        // An empty array, or a JSON value that is neither object nor array, such as a number or a
        // string, leaves the list empty and is refused.
        if (list.isEmpty()) {
            throw error(ResultStatusEnums.QUEUE_ITEMS_ERROR);
        }
        return list;
    }

    private static JSONObject parseObject(String text) {
        Object parsed;
        try {
            parsed = JSON.parse(text.trim());
        } catch (JSONException e) {
            throw error(ResultStatusEnums.QUEUE_PARAMETER_NOT_JSON);
        }
        // Valid JSON that is not an object, such as an array, is refused with the same code as
        // malformed JSON.
        if (!(parsed instanceof JSONObject)) {
            throw error(ResultStatusEnums.QUEUE_PARAMETER_NOT_JSON);
        }
        return (JSONObject) parsed;
    }

    private static Date parseDeadline(String text) {
        SimpleDateFormat format = new SimpleDateFormat(DEADLINE_FORMAT);
        // Non-lenient parsing rejects out-of-range parts, such as month 13, instead of rolling
        // them over.
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text, pos);
        // The parse position must reach the end of the text, so trailing characters after the
        // seconds are refused.
        if (date == null || pos.getIndex() != text.length()) {
            throw error(ResultStatusEnums.QUEUE_DEADLINE_FORMAT_IS_ERROR);
        }
        return date;
    }

    /**
     * Returns the index in PRIORITY_ORDER: "higher" gives 0, "high" 1 and "middle" 2; any other
     * value, null included, gives 3.
     */
    private static int priorityRank(String priority) {
        for (int i = 0; i < PRIORITY_ORDER.length; i++) {
            if (PRIORITY_ORDER[i].equals(priority)) {
                return i;
            }
        }
        return PRIORITY_ORDER.length;
    }

    private static String procName(String procCode) {
        // A blank code skips the query and yields "".
        if (StringUtils.isBlank(procCode)) {
            return "";
        }
        DynamicObject process = QueryServiceHelper.queryOne("ysq_rpa_process", "ysq_proc_name",
                new QFilter[]{new QFilter("ysq_proc_code", "=", procCode)});
        // An unknown process code yields "" rather than null.
        return process == null ? "" : process.getString("ysq_proc_name");
    }

    private static void writeLog(List<DynamicObject> items, String action, CdaAgentVO agent, String jobNo, String procCode,
                                 String detail) {
        // Dereferences agent, so callers must pass a non-null agent.
        EsUtils.addQueueEsLog(items, action, agent.getAgentNo(), agent.getAgentAlias(), agent.getAgentType(), jobNo,
                procCode, detail);
    }

    private static QueueItemPo toPo(DynamicObject item) {
        QueueItemPo po = new QueueItemPo();
        po.setId(item.getLong("id"));
        po.setSourceId(item.getLong("ysq_sourceId"));
        po.setCustomField(item.getString("ysq_custom_field_tag"));
        po.setCreateTime(item.getDate("createtime"));
        po.setFailTryTimes(item.getLong("ysq_fail_try_times"));
        po.setQueueMaxItems(item.getLong("ysq_queue_max_items"));
        po.setJobNo(item.getString("ysq_job_no"));
        po.setStartTime(item.getDate("ysq_start_time"));
        po.setEndTime(item.getDate("ysq_end_time"));
        po.setPriority(item.getString("ysq_priority"));
        po.setItemNo(item.getString("ysq_item_no"));
        po.setQueueName(item.getString("ysq_queue_name"));
        po.setRobotNo(item.getString("ysq_robot_no"));
        po.setAgentType(item.getString("ysq_agent_type"));
        po.setAgentAlias(item.getString("ysq_agent_alias"));
        po.setRunTimes(item.getLong("ysq_run_times"));
        po.setProcCode(item.getString("ysq_proc_code"));
        po.setProcName(item.getString("ysq_proc_name"));
        po.setDeadline(item.getDate("ysq_deadline"));
        // The org id is read through BaseVO.getOrgId, as for queues.
        po.setOrgId(BaseVO.getOrgId(item));
        po.setStatus(item.getString("ysq_status"));
        return po;
    }

    private static KDException error(ResultStatusEnums status) {
        // Each refusal is logged with its code and message before the exception is built; the
        // caller throws it.
        log.info("queue item request refused: " + status.getCode() + " " + status.getCodeMsg());
        return new KDException(new ErrorCode(String.valueOf(status.getCode()), status.getCodeMsg()), (Object[]) null);
    }
}
