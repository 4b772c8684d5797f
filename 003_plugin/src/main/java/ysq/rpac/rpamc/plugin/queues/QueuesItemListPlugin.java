/*
 * Handles the toolbar of the queue data item list: the delete button needs at least one selected
 * row, and the log query button needs exactly one. beforeItemClick checks the selection and
 * cancels the click when the check fails, so itemClick only handles a log query with a single row.
 * It then looks the item up again by id and opens the queue log list in a new main tab, passing
 * the item number as the itemNo custom parameter.
 */
package ysq.rpac.rpamc.plugin.queues;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 队列数据空间项列表界面插件
 */
public class QueuesItemListPlugin extends AbstractListPlugin {

    public static final String KEY_MAINBAR = "toolbarap";
    private static final String BILLLISTAP = "billlistap";
    // 按钮
    private static final String TBLDEL = "tbldel"; //删除
    // 查询流水
    private static final String YSQ_QUERY_LOG = "ysq_query_log";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar makes both beforeItemClick and itemClick receive its button
        // clicks.
        this.addItemClickListeners(KEY_MAINBAR);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // 删除按钮
        if (StringUtils.equals(itemKey, TBLDEL)) {
            BillList list = getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            int size = selectedRows.size();
            // Only an empty selection stops the delete; any positive count passes on to the
            // operation.
            if (size < 1) {
                this.getView().showTipNotification("请选择要执行的数据。");
                evt.setCancel(true);
                return;
            }
        }
        // 查询日志
        if (StringUtils.equals(itemKey, YSQ_QUERY_LOG)) {
            // checkRows cancels the event itself when the selection is wrong.
            checkRows(evt);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, YSQ_QUERY_LOG)) {
            BillList list = getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // beforeItemClick has already required exactly one selected row, so index 0 is that
            // row; its primary key is cast to Long as item ids are.
            Long primaryKeyValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
            // The item is queried again because it may have been deleted since the list was
            // loaded; the else branch covers that case.
            DynamicObject object = QueryServiceHelper.queryOne("ysq_rpa_queues_items", "ysq_item_no",
                    new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
            if (object != null) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("ysq_queues_log");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The log list gets the item number rather than the id, since log entries are
                // keyed by ysq_item_no, as the item delete validator also assumes.
                showParameter.setCustomParam("itemNo", object.getString("ysq_item_no"));
                getView().showForm(showParameter);
            } else {
                this.getView().showTipNotification("此数据项已不存在，请刷新页面后重试。");
            }
        }
    }

    /**
     * 校验选中数据
     */
    private boolean checkRows(BeforeItemClickEvent evt) {
        BillList list = getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        int size = selectedRows.size();
        // Two selected rows give size 2 and cancel the click; zero rows show the select-data tip;
        // only a size of 1 returns true.
        if (size > 1) {
            this.getView().showTipNotification("只能选择一条数据。");
            evt.setCancel(true);
            return false;
        }
        if (size == 0) {
            this.getView().showTipNotification("请选择要执行的数据。");
            evt.setCancel(true);
            return false;
        }
        return true;
    }
}
