/*
 * Shows two process counts for the current org, all processes and released ones, on bind and on
 * refresh, and opens the ysq_rpa_process list when either count label is clicked. queryProcess
 * counts with an org filter from UserUtils.getDptId(), excludes the "standard" process type, and
 * adds a ysq_work_status filter only when a status is given.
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

import ysq.rpac.rpamc.common.enums.ProcessesStatusEnums;
import ysq.rpac.rpamc.common.utils.UserUtils;

public class ProcessFormPlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(ProcessFormPlugin.class);
    /**
     * Keys for the two count labels and the refresh control.
     */
    private static final String YSQ_LABEL_PRO_ALL = "ysq_label_pro_all";
    private static final String YSQ_LABEL_PRO_PUB = "ysq_label_pro_pub";
    private static final String YSQ_VECTORAP_REFRESH = "ysq_vectorap_refresh";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Label labelAll = (Label)this.getView().getControl(ProcessFormPlugin.YSQ_LABEL_PRO_ALL);
        labelAll.setText(queryProcess(null)+"");
        Label labelPub = (Label)this.getView().getControl(ProcessFormPlugin.YSQ_LABEL_PRO_PUB);
        labelPub.setText(queryProcess(ProcessesStatusEnums.RELEASE.getCode())+"");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // jobNumLabel is the all-process label and jobRunLabel the released one; registering this
        // plugin routes their clicks to click().
        Label jobNumLabel = (Label)this.getView().getControl(ProcessFormPlugin.YSQ_LABEL_PRO_ALL);
        Label jobRunLabel = (Label)this.getView().getControl(ProcessFormPlugin.YSQ_LABEL_PRO_PUB);
        jobNumLabel.addClickListener(this);
        jobRunLabel.addClickListener(this);
        this.addClickListeners(new String[]{YSQ_VECTORAP_REFRESH});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Refresh repeats the bind-time counting so both labels reflect current data.
        if (YSQ_VECTORAP_REFRESH.equals(control.getKey())){
            Label labelAll = (Label)this.getView().getControl(ProcessFormPlugin.YSQ_LABEL_PRO_ALL);
            labelAll.setText(queryProcess(null)+"");
            Label labelPub = (Label)this.getView().getControl(ProcessFormPlugin.YSQ_LABEL_PRO_PUB);
            labelPub.setText(queryProcess(ProcessesStatusEnums.RELEASE.getCode())+"");
        }
        // The all label passes a null status; the released label passes the RELEASE code.
        if (YSQ_LABEL_PRO_ALL.equals(control.getKey())){
            String status = null;
            toProListPage(status);
        }
        if (YSQ_LABEL_PRO_PUB.equals(control.getKey())){
            String status = ProcessesStatusEnums.RELEASE.getCode();
            toProListPage(status);
        }
    }

    /**
     * Opens the process list in a new main tab with the org id and status as custom parameters;
     * the key here is "status", not the "ysq_status" used for the job list.
     */
    private void toProListPage(String status){
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("ysq_rpa_process");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("dptIds", UserUtils.getDptId());
        listShowParameter.setCustomParam("status", status);
        this.getView().showForm(listShowParameter);
    }

    private int queryProcess(String status){
        QFilter statusFilter = null;
        // A null or blank status leaves statusFilter null, so only the org and type filters are
        // built and all processes are counted.
        if (StringUtils.isNotBlank(status)){
            statusFilter = new QFilter("ysq_work_status", "=",status);
        }
        QFilter dptFilter = new QFilter("org","in",UserUtils.getDptId());
        QFilter typeFilter = new QFilter("ysq_proc_type","!=","standard");
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_process", "id", new QFilter[]{statusFilter,
                dptFilter, typeFilter});

        // Only id is selected, since the result is just the row count.
        return query.size();
    }
}
