/*
 * Adds guards to the process list's toolbar and narrows the list when it is opened with custom
 * parameters. For the delete button, beforeItemClick loads each selected process, collects its
 * process code, then counts records in ysq_process_schedule and PENDING records in ysq_rpa_job
 * with those codes. If either count is above zero, it cancels the click and shows a confirm
 * dialog, and confirmCallBack runs the delete operation again only when the answer is Yes and the
 * callback id is contentChange. With no linked records the click goes through unchanged. For the
 * edit button, a selection of more than one row is refused.
 */
package ysq.rpac.rpamc.plugin.process;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;

public class ProcessDelListPlugin extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(ProcessDelListPlugin.class);

    /**
     * Toolbar whose item clicks reach beforeItemClick; registerListener must add it, or neither
     * guard runs.
     */
    private static final String KEY_MAINBAR = "toolbarap";
    /**
     * Item keys compared in beforeItemClick: the delete key triggers the linked-record check, the
     * edit key the single-row check.
     */
    private static final String KEY_BARITEM = "tbldel";
    private static final String EDIT_BARITEM = "tbledit";
    /**
     * Key of the list control whose selected rows both guards read.
     */
    private static final String BILLLISTAP = "billlistap";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_MAINBAR);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Opened from the home process card: the org's non-standard processes, in the status of
        // the clicked label, as the card counts them.
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Object dptIds = showParameter.getCustomParam("dptIds");
        // The org filter and the exclusion of standard-type processes are added together, and only
        // when dptIds is passed.
        if (dptIds != null) {
            e.addCustomQFilter(new QFilter("org", "in", dptIds));
            e.addCustomQFilter(new QFilter("ysq_proc_type", "!=", "standard"));
        }
        // The status filter is independent of dptIds, so it can narrow the list on its own.
        Object status = showParameter.getCustomParam("status");
        if (status != null) {
            e.addCustomQFilter(new QFilter("ysq_work_status", "=", status));
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {

        if (StringUtils.equals(KEY_BARITEM, evt.getItemKey())) {
            BillList list = (BillList) this.getControl(BILLLISTAP);
            //获取原单页面选中单据行
            ListSelectedRowCollection selectedRows = list.getSelectedRows();

            //没选择数据直接弹提示
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification("请选择要执行的数据。");
                evt.setCancel(true);
                return;
            }
        }
        if (StringUtils.equals(KEY_BARITEM, evt.getItemKey())) {
            BillList list = (BillList) this.getControl(BILLLISTAP);
            //获取原单页面选中单据行
            ListSelectedRowCollection selectedRows = list.getSelectedRows();

            //1、选择的数据 转换成数组
            ArrayList sList = new ArrayList();
            // Each row's string form is used as the id to load its ysq_rpa_process record; a
            // failed load is logged at debug level and the row is skipped, as is a record without
            // a process code.
            for (ListSelectedRow row : selectedRows) {
                String str = row.toString();
                DynamicObject data = null;
                try {
                    data = BusinessDataServiceHelper.loadSingle(str, "ysq_rpa_process");
                } catch (Exception e) {
                    log.debug(e.getMessage());
                    data = null;
                }
                if (null != data) {
                    Object o = data.get("ysq_proc_code");
                    if (null != o) {
                        sList.add(o);
                    }
                }
            }
            Integer count = 0;
            Integer jobCount = 0;
            // Codes become strings for the in filters below; with no codes both counts stay 0 and
            // the delete proceeds without a dialog.
            ArrayList procList = new ArrayList();
            if (CollectionUtils.isNotEmpty(sList)) {
                for (Object proc : sList) {
                    procList.add(proc.toString());
                }
            }
            if (CollectionUtils.isNotEmpty(procList)) {
                QFilter procFilter = new QFilter("ysq_proc_code", "in", procList);
                QFilter[] filters = new QFilter[]{procFilter};
                DynamicObjectCollection query = QueryServiceHelper.query("ysq_process_schedule",
                        "id",
                        filters);
                // Every schedule with a matching code is counted, whatever its state.
                count = query.size();
            }
            if (CollectionUtils.isNotEmpty(procList)) {
                QFilter procFilter = new QFilter("ysq_proc_code", "in", procList);
                // Only jobs still PENDING are counted; for example, 2 schedules and 0 pending jobs
                // still produce the dialog.
                QFilter statusFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
                QFilter[] filters = new QFilter[]{procFilter, statusFilter};
                DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_job",
                        "id",
                        filters);
                jobCount = query.size();
            }
            // The click waits for the answer, which goes to the "contentChange" callback.
            if (count > 0 || jobCount > 0) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
                getView().showConfirm("当前有" + count + "个调度和" + jobCount + "个等待运行的任务关联此流程，删除后对应的调度和等待运行的任务也会删除。确定要删除流程吗？", MessageBoxOptions.OKCancel, confirmCallBacks);
                // Cancelling stops this click's delete; the delete runs again only through
                // confirmCallBack.
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(EDIT_BARITEM, evt.getItemKey())) {
            BillList list = (BillList) this.getControl(BILLLISTAP);
            //获取原单页面选中单据行
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            int size = selectedRows.size();
            // More than one selected row cancels the edit, while zero or one row is left to the
            // platform.
            if (size > 1) {
                this.getView().showTipNotification("只能选择一条数据。");
                evt.setCancel(true);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id must match the one given to ConfirmCallBackListener, so answers to other
        // dialogs on this view do not trigger a delete.
        if ("contentChange".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Reruns the delete operation that was cancelled in beforeItemClick.
            this.getView().invokeOperation("delete");
        }
    }

}
