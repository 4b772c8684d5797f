/*
 * Limits the queue log list to one queue item when it was opened with an itemNo custom parameter,
 * by adding a ysq_item_no equality filter; without that parameter the list stays unfiltered.
 */
package ysq.rpac.rpamc.plugin.queues;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * <p>
 * 描 述: 队列日志列表插件 · QueuesLogListPlugin
 */
public class QueuesLogListPlugin extends AbstractListPlugin{

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter showParameter = (ListShowParameter)this.getView().getFormShowParameter();
        Object itemNoParam = showParameter.getCustomParam("itemNo");
        if (itemNoParam != null) {
            String itemNo = itemNoParam.toString();
            e.addCustomQFilter(new QFilter("ysq_item_no", "=", itemNo));
        }
    }
}
