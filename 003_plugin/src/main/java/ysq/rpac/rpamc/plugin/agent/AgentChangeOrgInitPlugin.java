/*
 * Backs a form for moving agents to another organisation. Before binding, the comma-separated
 * agent ids passed in by the opener under agentIds are copied into ysq_textfield. On the OK button
 * the ids are parsed and queried. If any of them is of type assistant or robot, the confirm dialog
 * warns that candidate-robot configuration will be affected. Only a Yes answer, handled in
 * confirmCallBack, returns true to the parent and invokes the change_org operation.
 */
package ysq.rpac.rpamc.plugin.agent;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc 客户化插件：机器人所属组织变更表单插件
 *
 */
public class AgentChangeOrgInitPlugin extends AbstractFormPlugin {
    public static final String PARAM_AGENT_IDS = "agentIds";
    /**
     * Callback id that ties the confirm dialog shown in click to the handler in confirmCallBack.
     */
    public static final String KEY_AGENT_ORG_CHICK = "KEY_AGENT_ORG_CHICK";

    private static String keyButton = "btnok";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();

        String agentIdsStr = (String) showParameter.getCustomParam(PARAM_AGENT_IDS);

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Keeping the ids in a form field is how click gets them back later.
        dataEntity.set("ysq_textfield", agentIdsStr);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { keyButton });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(keyButton, key)) {

            // 拿到机器人ids，校验是否包含机器人类型的客户端
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            String agentIdsStr = dynamicObject.getString("ysq_textfield");
            // When the ids are blank, nothing happens: no dialog is shown and no operation runs.
            if (StringUtils.isNotBlank(agentIdsStr)) {
                String[] split = agentIdsStr.split(",");
                ArrayList<Long> ids = new ArrayList<Long>();
                for (String idStr:split) {
                    // Parts are parsed without trimming, so the string must look like "12,13" with
                    // no spaces.
                    ids.add(Long.valueOf(idStr));
                }

                QFilter idsFilter = new QFilter("id", "in", ids);

                QFilter studioTypeFilter = new QFilter("ysq_agent_type", "=", "assistant");
                // Matches type assistant or robot; together with the id filter, the exists query
                // is true if at least one selected agent has either type.
                studioTypeFilter.or(new QFilter("ysq_agent_type", "=", "robot"));

                boolean studioExists = QueryServiceHelper.exists("ysq_rpa_agent", new QFilter[]{idsFilter, studioTypeFilter});

                // 需要二次确认弹窗
                String msg = "确定要转移部门吗？";
                if (studioExists) {
                    msg = "机器人所属组织转移后，会影响流程候选机器人配置。确定要转移吗？";
                }

                // 显示二次确认对话框
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_AGENT_ORG_CHICK, this);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
                return;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(KEY_AGENT_ORG_CHICK, callBackId)) {
            // Cancel leaves the form open and runs no operation.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 执行更换组织
                this.getView().returnDataToParent(true);
                // Return data is set before the operation is invoked.
                this.getView().invokeOperation("change_org");
            }
        }
    }

}
