/*
 * Intercepts the delete button on the process version list to warn before versions with linked
 * schedules or waiting jobs are removed. When the delete item is clicked, beforeItemClick loads
 * each selected version and counts the schedules and pending jobs that share its code and version.
 * If any exist, it cancels the click and shows an OK/Cancel confirm. confirmCallBack then runs the
 * delete operation when the answer matches. Each click clears the page cache entry and then
 * refills it with the distinct process codes selected.
 */
package ysq.rpac.rpamc.plugin.process.version;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.model.dto.ProcessVersionDTO;

/**
 * @Description: 流程版本, 删除版本
 */
public class ProcessVersionRemovePlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(ProcessVersionRemovePlugin.class);
    /**
     * Toolbar whose item clicks are listened to; registerListener must subscribe it, or
     * beforeItemClick never fires for its items.
     */
    private static final String KEY_MAINBAR = "toolbarap";
    private static final String KEY_BARITEM = "tbldel";
    /**
     * Page cache key for the comma-joined process codes of the current selection.
     */
    private static final String CODE_CACHE = "procCode";
    private static final String BILLLISTAP = "billlistap";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_MAINBAR);
    }

    //列表点击删除事件
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The entry is removed before the item key is checked, so a click on any toolbar item
        // clears codes left from an earlier selection.
        IPageCache pageCache = this.getPageCache();
        // 取消缓存
        pageCache.remove(CODE_CACHE);
        //校验是否选中数据
        if (StringUtils.equals(KEY_BARITEM, evt.getItemKey())) {//删除
            BillList list = this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            if (selectedRows.size() == 0) { //判断是是否选中行
                this.getView().showTipNotification("请选择要执行的数据。");
                // Cancelling stops the default delete from running with an empty selection.
                evt.setCancel(true);
                return;
            }
        }
        //删除，获取要删除的数据，有关联的调度和等待运行任务就提示
        if (StringUtils.equals(KEY_BARITEM, evt.getItemKey())) {//删除
            BillList list = this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows(); //获取选中行的信息
            ArrayList<ProcessVersionDTO> sList = new ArrayList<>();
            // A set, so a code shared by several selected versions is stored once: two versions of
            // the same process put one code in the cache.
            Set<String> set = new HashSet<>();
            for (ListSelectedRow row : selectedRows) {
                // The row's string form is passed as the primary key to load the version record.
                String str = row.toString(); //获取选中的行的信息
                DynamicObject data = null;
                try {
                    data = BusinessDataServiceHelper.loadSingle(str, "ysq_rpa_process_ver");
                } catch (Exception e) {
                    // A version that fails to load is skipped: it adds nothing to the counts and
                    // is left out of the cache.
                    log.debug(e.getMessage());
                    data = null;
                }
                if (data != null) {
                    Object o = data.get("ysq_proc_code");
                    if (o != null) {
                        sList.add(new ProcessVersionDTO(o.toString(), data.get("ysq_proc_ver").toString()));
                        set.add(o.toString());
                    }
                }
            }
            Integer count = 0;
            Integer jobCount = 0;
            // Each selected version adds its own matches, so two versions with 2 and 1 linked
            // schedules give a count of 3.
            for (ProcessVersionDTO processVersionDTO : sList) {
                QFilter procFilter = new QFilter("ysq_proc_code", "=", processVersionDTO.getProcCode());
                QFilter verFilter = new QFilter("ysq_proc_ver", "=", processVersionDTO.getProcVersion());
                DynamicObjectCollection query = QueryServiceHelper.query("ysq_process_schedule", "id", new QFilter[]{procFilter, verFilter});
                count += query.size();

                // Only jobs still in the pending status are counted; jobs in other statuses do not
                // trigger the warning.
                QFilter statusFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
                QFilter[] filters = new QFilter[]{procFilter, statusFilter, verFilter};
                DynamicObjectCollection query2 = QueryServiceHelper.query("ysq_rpa_job", "id", filters);
                jobCount += query2.size();
            }

            // The confirm is only shown when something is linked; the click then waits for the
            // answer.
            if (count > 0 || jobCount > 0) { //查询出结果做提醒
                // The callback id contentChange must match the one checked in confirmCallBack.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
                this.getView().showConfirm(new StringBuilder().append("当前有").append(count).append("个调度和").append(jobCount).append("个等待运行任务关联选中记录，")
                        .append("删除选中记录后关联的调度和等待运行任务也会被删除。").append("删除后将无法恢复。确定要删除选中记录吗？").toString(), MessageBoxOptions.OKCancel, confirmCallBacks);
                evt.setCancel(true);
            }

            // The cache always holds the joined codes of the versions selected in this click.
            pageCache.put(CODE_CACHE, StringUtils.join(set.toArray(), ","));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only this confirm's callback with a Yes result starts the delete; any other answer
        // leaves the records untouched.
        if ("contentChange".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation("delete");
        }
    }

}
