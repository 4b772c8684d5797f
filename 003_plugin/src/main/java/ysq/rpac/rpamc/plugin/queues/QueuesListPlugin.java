/*
 * Customizes the queue list so that each queue can open its own item list and shows readable agent
 * aliases. beforeItemClick checks the list selection for the view-items and clear-items toolbar
 * buttons and cancels the click when it is wrong. itemClick then opens the ysq_rpa_queues_items
 * list in a new main tab and passes the queue id as the sourceId custom parameter.
 * afterDoOperation does the same when the queueitem operation column is clicked. While rows are
 * packaged, the agent-alias column is rebuilt from the ysq_agent_alias_tag field that
 * QueuesSaveOpPlugin writes on save.
 */
package ysq.rpac.rpamc.plugin.queues;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.RobotRangeEnums;

/**
 * <p>
 * 描 述: 队列列表插件 · QueuesListPlugin
 */
public class QueuesListPlugin extends AbstractListPlugin {

    public static final String YSQ_ASSET_VALUE = "ysq_asset_value";
    /**
     * Key of the main toolbar whose item clicks reach beforeItemClick and itemClick once
     * registerListener has registered it.
     */
    public static final String KEY_MAINBAR = "toolbarap";

    // 组件
    private static final String BILLLISTAP = "billlistap";
    // 查看队列任务
    private static final String YSQ_QUERY_ITEM = "ysq_query_item";
    // 清空队列任务项
    private static final String YSQ_ITEM_CLEAR = "ysq_item_clear";
    // 查看队列任务
    private static final String LIST_OPER_QUEUE_ITEN = "queueitem";

    /**
     * 对注册的 listener 进行注册 <br></br>
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, the view-items and clear-items toolbar buttons would never
        // reach the click handlers below.
        addItemClickListeners(KEY_MAINBAR);
    }

    /**
     * 单据列表界面打包数据
     */
    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();
        // packageData runs for each rendered cell, and dataHandle rewrites only the agent-alias
        // column, leaving every other cell at its default value.
        this.dataHandle(e, rowData);
    }

    /**
     * 通用预处理按钮点击事件
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, YSQ_QUERY_ITEM)) {
            // 只能选择一项校验
            if (!checkRows(evt)) {
                return;
            }
            // After checkRows passes, exactly one row is selected, so index 0 is that row.
            BillList list = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRow listSelectedRow = list.getSelectedRows().get(0);
            Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
            // The queue is read again by id to catch rows deleted after the list was loaded; a
            // null result shows a refresh tip and cancels the click.
            DynamicObject object = QueryServiceHelper.queryOne("ysq_rpa_queues",
                    "ysq_queue_name",
                    new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
            if (object == null) {
                this.getView().showTipNotification("\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u3002");
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(itemKey, YSQ_ITEM_CLEAR)) {
            // The clear button accepts any number of selected rows, but at least one; with none
            // selected it shows a tip and cancels the click.
            BillList list = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            int size = selectedRows.size();
            if (size < 1) {
                this.getView().showTipNotification("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002");
                evt.setCancel(true);
            }
        }
    }

    /**
     * 通用主动点击按钮事件
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, YSQ_QUERY_ITEM)) {
            BillList list = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // This branch relies on beforeItemClick having required exactly one selected row, and
            // it casts the primary key to Long.
            Long primaryKeyValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("ysq_rpa_queues_items");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("sourceId", primaryKeyValue);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 操作列点击
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // In the operation-column path the row comes from the focused row of the Donothing
        // operation rather than from the list selection, so no selection check is made here.
        if (StringUtils.equals(LIST_OPER_QUEUE_ITEN, operateKey)) {
            Donothing source1 = (Donothing) afterDoOperationEventArgs.getSource();
            ListSelectedRow listFocusRow = source1.getListFocusRow();
            Long primaryKeyValue = (Long) listFocusRow.getPrimaryKeyValue();
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("ysq_rpa_queues_items");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("sourceId", primaryKeyValue);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 单据数据 处理
     */
    private void dataHandle(PackageDataEvent e, DynamicObject rowData) {
        // Only column descriptors keyed ysq_agent_alias are handled, and any other event source
        // passes through unchanged.
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            if ("ysq_agent_alias".equals(columnDesc.getKey())) {

                long fid = rowData.getLong("id");
                // Each rendered row loads its full queue record by id in order to read the stored
                // alias tag.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(fid, "ysq_rpa_queues");
                if (dynamicObject != null) {
                    String alias = dynamicObject.get("ysq_agent_alias_tag").toString();
                    if (StringUtils.isNotBlank(alias)) {
                        // The whole-department code is shown as its display name instead of as a
                        // list.
                        if (RobotRangeEnums.DEPTALL.getCode().equals(alias)) {
                            e.setFormatValue(RobotRangeEnums.DEPTALL.getName());
                        }else{
                            // Any other tag is a comma list of wrapped tokens as built on save.
                            // For example, "-A-,-B-" has each token's first and last character
                            // dropped and is rejoined as "A,B".
                            String[] split = alias.split(",");
                            StringBuilder sb = new StringBuilder();
                            for (String alia : split) {
                                if (StringUtils.isNotBlank(alia)) {
                                    String sp = alia.substring(1,alia.length()-1);
                                    sb.append(sp);
                                    sb.append(",");
                                }
                            }
                            // This drops the trailing comma that the loop leaves after the last
                            // alias.
                            String rtAlias = sb.substring(0, sb.length()-1);
                            e.setFormatValue(rtAlias);
                        }
                    }
                }
            }
        }
    }

    /**
     * 多选校验
     */
    private boolean checkRows(BeforeItemClickEvent evt) {
        // Returns true only when exactly one row is selected; for several rows or none it shows a
        // tip and cancels the event, so the caller simply returns on false.
        BillList list = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        int size = selectedRows.size();
        if (size > 1) {
            this.getView().showTipNotification("\u53ea\u80fd\u9009\u62e9\u4e00\u6761\u6570\u636e\u3002");
            evt.setCancel(true);
            return false;
        }
        if (size == 0) {
            this.getView().showTipNotification("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002");
            evt.setCancel(true);
            return false;
        }
        return true;
    }

}
