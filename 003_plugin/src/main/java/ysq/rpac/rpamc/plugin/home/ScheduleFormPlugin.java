/*
 * Shows three counts of process schedules on a home-page card and opens the schedule list when a
 * count is clicked. updateData runs before binding and again on each click of the refresh control,
 * filling each label from querySchedule with the status null, "yes" or "no". Clicking a label
 * calls toProListPage with that same status, so the list opened is asked for the same subset as
 * the number shown. Both the counts and the list are scoped by the department ids from
 * UserUtils.getDptId().
 */
package ysq.rpac.rpamc.plugin.home;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.utils.UserUtils;

public class ScheduleFormPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(ScheduleFormPlugin.class);

    /**
     * Each label key names both the control that displays a count and the click source that opens
     * the matching list.
     */
    private static final String YSQ_LABEL_SCH_ALL = "ysq_label_sch_all";

    private static final String YSQ_LABEL_SCH_ENABLE = "ysq_label_sch_enable";

    private static final String YSQ_LABEL_SCH_DISABLE = "ysq_label_sch_disable";

    private static final String YSQ_VECTORAP_REFRESH = "ysq_vectorap_refresh";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        updateData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Label schAllLabel = this.getView().getControl(YSQ_LABEL_SCH_ALL);
        Label schEnableLabel = this.getView().getControl(YSQ_LABEL_SCH_ENABLE);
        Label schStopLabel = this.getView().getControl(YSQ_LABEL_SCH_DISABLE);

        schAllLabel.addClickListener(this);
        schEnableLabel.addClickListener(this);
        schStopLabel.addClickListener(this);

        // The refresh control is registered by key, while the three labels were fetched and
        // registered one by one above.
        addClickListeners(new String[]{YSQ_VECTORAP_REFRESH});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The refresh check and the label chain are independent; a refresh click matches none of
        // the label keys, so it only recounts.
        Control control = (Control) evt.getSource();
        if (YSQ_VECTORAP_REFRESH.equals(control.getKey())) {
            updateData();
        }

        if (YSQ_LABEL_SCH_ALL.equals(control.getKey())) {
            toProListPage(null);
        } else if (YSQ_LABEL_SCH_ENABLE.equals(control.getKey())) {
            toProListPage("yes");
        } else if (YSQ_LABEL_SCH_DISABLE.equals(control.getKey())) {
            toProListPage("no");
        }
    }

    private void updateData() {
        Label schAllLabel = this.getView().getControl(YSQ_LABEL_SCH_ALL);
        schAllLabel.setText( querySchedule(null) + "");
        Label schEnableLabel = this.getView().getControl(YSQ_LABEL_SCH_ENABLE);
        schEnableLabel.setText( querySchedule("yes") + "");
        Label schStopLabel = this.getView().getControl(YSQ_LABEL_SCH_DISABLE);
        schStopLabel.setText( querySchedule("no") + "");
    }

    /**
     * The status is passed to the list page as a custom parameter with the same value used for the
     * count, null for the all-plans label, next to the department ids.
     */
    private void toProListPage(String status) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("ysq_process_schedule");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("dptIds", UserUtils.getDptId());
        listShowParameter.setCustomParam("status", status);
        this.getView().showForm(listShowParameter);
    }

    /**
     * null：所有计划
     * yes：生效中的计划
     * no：停用的计划
     * @return 计划数量
     */
    private int querySchedule(String status) {
        // A blank or null status builds no status condition, so the count is limited only by type
        // and department.
        QFilter statusFilter = null;
        if(StringUtils.isNotBlank(status)) {
            statusFilter = new QFilter("ysq_status", "=", status);
        }
        // Schedules whose type is "standard" are left out of all three numbers.
        QFilter typeFilter = new QFilter("ysq_sch_type", "!=", "standard");
        QFilter dptFilter = new QFilter("org", "in", UserUtils.getDptId());
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_process_schedule", "id", new QFilter[]{statusFilter
                ,dptFilter,typeFilter});
        // Only the id field is fetched and the result is the row count, so five matching rows give
        // the label text "5".
        return query.size();
    }

}
