/*
 * Prepares the list of queue data items. setFilter narrows the rows to one queue when the opener
 * passes a sourceId custom parameter, and packageData rewrites display values cell by cell. For
 * the ysq_custom_field column, the whole item row is reloaded and turned into a JSON string of a
 * QueueItemPo for the client. The job number and agent alias columns show "-" when they are empty.
 * Stored data is not changed; only the formatted text sent to the list differs.
 */
package ysq.rpac.rpamc.plugin.queues;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.model.queueItems.QueueItemPo;

/**
 * @description: 数据空间数据项列表初始化 便于对JobNo-agentAlia做取值
 */
public class QueuesItemListInitPlugin  extends AbstractListPlugin {
    public static final String KEY_MAINBAR = "toolbarap";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The parameter comes from whoever opens this list; without it, no queue restriction is
        // added.
        Object sourceIdParam = showParameter.getCustomParam("sourceId");
        if (sourceIdParam != null) {
            // The value is cast straight to Long, so the opener must pass a Long queue id, matched
            // against ysq_sourceId.
            Long sourceId = (Long) sourceIdParam;
            e.addCustomQFilter(new QFilter("ysq_sourceId", "=", sourceId));
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // 动态对象
        DynamicObject rowData = e.getRowData();
        // packageData fires for each cell being packed, so dataHandle runs once per column per row
        // and has to check which column it is handling.
        dataHandle(e, rowData);
    }

    /**
     * 数据处理方法
     *
     * @param e       包包含的数据事件
     * @param rowData 行数据
     */
    private void dataHandle(PackageDataEvent e, DynamicObject rowData) {
        // Only column cells have a ColumnDesc as their source; any other event passes through
        // unchanged.
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            if ("ysq_custom_field".equals(columnDesc.getKey())) {
                /* 设置自定义数据列：数据不为空 则把这行的字段拼成json字符串返回到客户端 */
                long fid = rowData.getLong("id");
                // The list row carries only the list's fields, so the full item is loaded by id,
                // one database load per row for this column.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(fid, "ysq_rpa_queues_items");
                if (dynamicObject != null) {
                    Long sourceId = dynamicObject.getLong("ysq_sourceId");
                    // ysq_custom_field_tag holds the item's custom data, and further down its
                    // blankness decides whether the JSON is shown at all.
                    String field = dynamicObject.get("ysq_custom_field_tag").toString();
                    Date createTime = dynamicObject.getDate("createtime");
                    Long failTryTimes = dynamicObject.getLong("ysq_fail_try_times");
                    Long queueMaxItems = dynamicObject.getLong("ysq_queue_max_items");
                    String jobNo = dynamicObject.get("ysq_job_no").toString();
                    Date endTime = dynamicObject.getDate("ysq_end_time");
                    String priority = dynamicObject.get("ysq_priority").toString();
                    String itemNo = dynamicObject.get("ysq_item_no").toString();
                    String queueName = dynamicObject.get("ysq_queue_name").toString();
                    String robotNo = dynamicObject.get("ysq_robot_no").toString();
                    String agentType = dynamicObject.get("ysq_agent_type").toString();
                    Date startTime = dynamicObject.getDate("ysq_start_time");
                    Long runTimes = dynamicObject.getLong("ysq_run_times");
                    String procCode = dynamicObject.getString("ysq_proc_code");
                    String agentAlias = dynamicObject.get("ysq_agent_alias").toString();
                    Long id = dynamicObject.getLong("id");
                    Date deadline = dynamicObject.getDate("ysq_deadline");
                    String procName = dynamicObject.get("ysq_proc_name").toString();
                    String status = dynamicObject.get("ysq_status").toString();
                    DynamicObject orgDynamicObject = dynamicObject.getDynamicObject("org");
                    // Index 0 reads the first property of the org reference, and that value is
                    // stored as the item's orgId.
                    Long org1 = orgDynamicObject.getLong(0);
                    QueueItemPo queueItemPo = new QueueItemPo();
                    queueItemPo.setSourceId(sourceId);
                    queueItemPo.setCustomField(field);
                    queueItemPo.setCreateTime(createTime);
                    queueItemPo.setFailTryTimes(failTryTimes);
                    queueItemPo.setQueueMaxItems(queueMaxItems);
                    queueItemPo.setJobNo(jobNo);
                    queueItemPo.setEndTime(endTime);
                    queueItemPo.setPriority(priority);
                    queueItemPo.setItemNo(itemNo);
                    queueItemPo.setQueueName(queueName);
                    queueItemPo.setRobotNo(robotNo);
                    queueItemPo.setAgentType(agentType);
                    queueItemPo.setStartTime(startTime);
                    queueItemPo.setRunTimes(runTimes);
                    queueItemPo.setProcCode(procCode);
                    queueItemPo.setAgentAlias(agentAlias);
                    queueItemPo.setId(id);
                    queueItemPo.setDeadline(deadline);
                    queueItemPo.setProcName(procName);
                    queueItemPo.setOrgId(org1);
                    queueItemPo.setStatus(status);
                    // 序列化
                    String s = JSON.toJSONString(queueItemPo);
                    // 转义字符串
                    String jsonStr = StringEscapeUtils.unescapeJava(s);
                    // With a blank custom field, the cell keeps its normal value and the built
                    // JSON is thrown away.
                    if (StringUtils.isNotBlank(field)) {
                        e.setFormatValue(jsonStr);
                    }
                }
            } else if ("ysq_job_no".equals(columnDesc.getKey())) {
                // A blank job number is displayed as "-".
                if (StringUtils.isBlank(rowData.getString("ysq_job_no"))) {
                    e.setFormatValue("-");
                }
            } else if ("ysq_agent_alias".equals(columnDesc.getKey())) {
                // An alias of "--" and a blank alias are both shown as a single "-", so the two
                // empty forms look alike.
                if (StringUtils.equals(rowData.getString("ysq_agent_alias"), "--") || StringUtils.isBlank(rowData.getString("ysq_agent_alias"))) {
                    e.setFormatValue("-");
                }
            }
        }
    }
}
