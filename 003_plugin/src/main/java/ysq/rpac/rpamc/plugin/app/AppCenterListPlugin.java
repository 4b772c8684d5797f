/*
 * Opens the ysq_app_center bill for a list row in a new main tab. A plain row click and a
 * hyperlink click on that row reach the same page. The toolbarap toolbar's ysq_update_app button
 * runs the app update task directly inside the click handler.
 */
package ysq.rpac.rpamc.plugin.app;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.task.AppUpdateTask;
import ysq.rpac.rpamc.common.utils.KdPageUtils;

/**
 * @description 应用中心列表插件
 **/
public class AppCenterListPlugin extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(AppCenterListPlugin.class);

    // 工具栏-标识
    private static String KEY_MAINBAR = "toolbarap";
    // 应用更新
    private static String YSQ_UPDATE_APP = "ysq_update_app";
    /**
     * @Description 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed so itemClick receives clicks from the toolbarap toolbar, including
        // ysq_update_app.
        this.addItemClickListeners(KEY_MAINBAR);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);

        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        BillList billList = (BillList) evt.getSource();
        // With no current row, nothing opens and the selection is left as it is.
        if(currentListSelectedRow != null){

            // The cast requires the bill's primary key to be a Long; any other key type throws
            // ClassCastException here.
            Long primaryKeyValue = (Long) currentListSelectedRow.getPrimaryKeyValue();
            BillShowParameter billShowParameter = KdPageUtils.toBillPage("ysq_app_center", primaryKeyValue, ShowType.MainNewTabPage, null);
            this.getView().showForm(billShowParameter);
            // Clears the row selection after opening, so the list does not keep the clicked row
            // checked.
            billList.clearSelection();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        BillList billList = (BillList) hyperLinkClickEvent.getSource();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        if (currentRow != null) {
            // Cancels the default hyperlink handling so that only the custom tab opens, not a
            // second page.
            args.setCancel(true);

            Long primaryKeyValue = (Long) currentRow.getPrimaryKeyValue();
            BillShowParameter billShowParameter = KdPageUtils.toBillPage("ysq_app_center", primaryKeyValue, ShowType.MainNewTabPage, null);
            this.getView().showForm(billShowParameter);
            billList.clearSelection();
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Any other toolbar key falls through to the superclass handling only. The update runs
        // synchronously, and the list is not refreshed afterwards.
        if(StringUtils.equals(YSQ_UPDATE_APP,evt.getItemKey())){
            AppUpdateTask appUpdateTask = new AppUpdateTask();
            appUpdateTask.doTask();
        }

    }

}
