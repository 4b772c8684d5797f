/*
 * Home-page agent panel that counts the agents in the user's departments that are busy, free or
 * offline, and opens a filtered agent list when a count is clicked. beforeBindData and the refresh
 * control both call updateData, which runs queryAgent once per status and writes the three counts
 * into labels. Clicking a label calls toProListPage with that label's status. The list form
 * receives the department ids, the status and an agent type list as custom parameters.
 */
package ysq.rpac.rpamc.plugin.home;

import java.util.ArrayList;
import java.util.Arrays;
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

public class AgentFormPlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(AgentFormPlugin.class);

    /**
     * 标签
     */
    private static final String YSQ_LABE_AGENT_RUN = "ysq_labe_agent_run";
    private static final String YSQ_LABE_AGENT_FREE = "ysq_labe_agent_free";
    private static final String YSQ_LABE_AGENT_OFFLINE = "ysq_labe_agent_offline";
    /**
     * 文本加按钮
     */
    private static final String YSQ_VECTORAP_REFRESH = "ysq_vectorap_refresh";




    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        updateData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 标签点击
        Label agentRunLabel = this.getView().getControl(YSQ_LABE_AGENT_RUN);
        Label agentFreeLabel = this.getView().getControl(YSQ_LABE_AGENT_FREE);
        Label agentOfflineLabel = this.getView().getControl(YSQ_LABE_AGENT_OFFLINE);
        agentRunLabel.addClickListener(this);
        agentFreeLabel.addClickListener(this);
        agentOfflineLabel.addClickListener(this);
        // 刷新文本加按钮
        addClickListeners(YSQ_VECTORAP_REFRESH);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Refresh has no return, but the later key checks cannot match it, so nothing else runs.
        if (YSQ_VECTORAP_REFRESH.equals(control.getKey())) {
            updateData();
        }
        if (YSQ_LABE_AGENT_RUN.equals(control.getKey())){
            toProListPage("busy");
            return;
        }
        if (YSQ_LABE_AGENT_FREE.equals(control.getKey())){
            toProListPage("free");
            return;
        }
        if (YSQ_LABE_AGENT_OFFLINE.equals(control.getKey())){
            toProListPage("offline");
            return;
        }
    }

    private void updateData() {
        //智能体的运行状态
        Label agentRunLabel = this.getView().getControl(YSQ_LABE_AGENT_RUN);
        // Each label costs one query; appending "" turns the int count into label text.
        agentRunLabel.setText(queryAgent("busy")+"");
        //智能体的运行状态
        Label agentFreeLabel = this.getView().getControl(YSQ_LABE_AGENT_FREE);
        agentFreeLabel.setText(queryAgent("free")+"");
        //智能体的运行状态
        Label agentOfflineLabel = this.getView().getControl(YSQ_LABE_AGENT_OFFLINE);
        agentOfflineLabel.setText(queryAgent("offline")+"");
    }

    /**
     * 跳转到智能体列表页
     * @param status
     */
    private void toProListPage(String status){
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("ysq_rpa_agent");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list gets the same department ids from UserUtils.getDptId that queryAgent filters
        // on, plus the clicked status.
        listShowParameter.setCustomParam("dptIds", UserUtils.getDptId());
        listShowParameter.setCustomParam("dataStatus",status);
        // Three agent types are passed explicitly as a list parameter.
        listShowParameter.setCustomParam("agentType", new ArrayList<>(Arrays.asList("robot", "assistant", "standardRobot")));
        this.getView().showForm(listShowParameter);
    }
    private int queryAgent(String status){
        // Stays null when status is blank; every caller in this class passes busy, free or
        // offline.
        QFilter statusFilter = null;
        if (StringUtils.isNotBlank(status)){
            statusFilter = new QFilter("ysq_data_status","=", status);
        }
        // Counts are limited to the user's departments and exclude type "studio"; only id is
        // selected because just the row count is used.
        QFilter dptFilter = new QFilter("org","in",UserUtils.getDptId());
        QFilter typeFilter = new QFilter("ysq_agent_type","!=","studio");
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_agent", "id", new QFilter[]{statusFilter,dptFilter,typeFilter});
        return query.size();
    }
}
