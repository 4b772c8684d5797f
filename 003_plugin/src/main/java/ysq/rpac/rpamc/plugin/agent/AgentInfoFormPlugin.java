/*
 * Backs the agent detail form. beforeBindData loads the ysq_rpa_agent record whose id arrives in
 * the custom params, turns stored codes into display text and copies the values into the form,
 * keeping the id in ysq_agent_fid. The save button's click reloads that record by the kept id and
 * writes back only the edited alias. It then refreshes the robot cache entry under the record's
 * ysq_comm_token, returns true to the parent and closes.
 */
package ysq.rpac.rpamc.plugin.agent;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.enums.RobotTypeEnums;
import ysq.rpac.rpamc.common.model.CdaAgentVO;

/**
 * @desc 客户插件：机器人编辑页面加载初始化插件
 */
public class AgentInfoFormPlugin extends AbstractFormPlugin {
    /**
     * Stored ysq_is_manager value that shows the administrator-binding label; any other value,
     * null included, shows the user-binding label.
     */
    public static final String IS_MANAGER_YES = "yes";
    public static final String IS_MANAGER_YES_TAG = "管理员绑定";
    public static final String IS_MANAGER_NO_TAG = "用户绑定";
    public static final String YSQ_FORG_NAME = "ysq_forg_name";
    public static final String YSQ_USER_NAME = "ysq_user_name";
    /**
     * Hidden field that carries the record id from beforeBindData to click.
     */
    private static String ysqAgentFid = "ysq_agent_fid";
    private static String keyYsqBinSave = "ysq_btnok";

    private RobotCache robotCache = RobotCache.getInstance();
    private static Log log = LogFactory.getLog(AgentInfoFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取按钮控件，设置监听
        Button button = (Button) this.getView().getControl(keyYsqBinSave);
        // Without this listener, click would not fire for the save button.
        button.addClickListener(this);
    }

    /**
     * @desc 加载数据前赋值。
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 获取自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 获取id
        String id = null;
        if (customParams != null){
            id = customParams.get("id").toString();
        }

        if (id != null){
            // 从数据库加载信息
            DynamicObject dbData = null;
            try {
                // A failed load is logged at debug level, and the form is then left unfilled.
                dbData = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_agent");
            } catch (Exception exception) {
                log.debug(exception.getMessage());
                dbData = null;
            }

            if (null == dbData) {
                return;
            }

            // 客户端绑定别名
            String alias = dbData.getString("ysq_agent_alias");
            // 客户端状态
            String status = dbData.getString("ysq_data_status");
            // Converts the stored status code to its display text through RoborDataStatusEnums.
            status = RoborDataStatusEnums.getValue(status);
            // 客户端号
            String agentNo = dbData.getString("ysq_agent_no");
            // 客户端名称
            String agentName = dbData.getString("ysq_agent_name");
            // 是否管理员绑定
            String isManager = dbData.getString("ysq_is_manager");
            // 客户端类型
            String agentType = dbData.getString("ysq_agent_type");
            // 绑定用户名称
            String userName = dbData.getString("ysq_user_name");

            // A blank type is shown as empty text instead of being passed to RobotTypeEnums for
            // conversion.
            if (StringUtils.isNotBlank(agentType)) {
                agentType = RobotTypeEnums.getValue(agentType);
            } else {
                agentType = "";
            }

            if (IS_MANAGER_YES.equals(isManager)) {
                isManager = IS_MANAGER_YES_TAG;
            } else {
                isManager = IS_MANAGER_NO_TAG;
            }

            // 版本
            String verSion = dbData.getString("ysq_agent_version");
            // 操作系统
            String os = dbData.getString("ysq_agent_os");
            // ip地址
            String ip = dbData.getString("ysq_agent_ip");
            // 客户端所属部门
            String orgName = "";
            // The org reference may be empty; in that case the org name field is set to empty
            // text.
            DynamicObject orgObj = dbData.getDynamicObject("org");
            if (orgObj != null) {
                orgName = orgObj.getString("name");
            }

            // 给页面字段赋值
            IDataModel model = this.getModel();
            model.setValue("ysq_agent_alias", alias);
            model.setValue("ysq_data_status", status);
            model.setValue("ysq_agent_no", agentNo);
            model.setValue(YSQ_FORG_NAME, orgName);
            model.setValue("ysq_agent_version", verSion);
            model.setValue("ysq_agent_name", agentName);
            model.setValue("ysq_agent_os", os);
            model.setValue("ysq_agent_ip", ip);
            model.setValue(YSQ_USER_NAME, userName);
            model.setValue("ysq_agent_type", agentType);
            model.setValue(ysqAgentFid, id);
        }

    }

    /**
     * 保存自定义按钮
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();

        // 获取点击的控件Key，进行判断
        String key = control.getKey();

        if (StringUtils.equals(key, keyYsqBinSave)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long lid = dataEntity.getLong(ysqAgentFid);
            String alias = dataEntity.getString("ysq_agent_alias");
            // 从数据库加载信息
            DynamicObject dbData = null;
            try {
                // Reloading from the database means only the alias is taken from the form. Status,
                // type and manager values on the form hold converted display text, and they are
                // never written back.
                dbData = BusinessDataServiceHelper.loadSingle(lid, "ysq_rpa_agent");
            } catch (Exception e) {
                log.debug(e.getMessage());
                dbData = null;
            }

            if (null == dbData) {
                // If the record can no longer be loaded, the form stays open and nothing is saved.
                return;
            }
            dbData.set("ysq_agent_alias", alias);
            SaveServiceHelper.update(dbData);

            // The cache entry is replaced with a fresh view of the saved record, so the cache
            // reflects the new alias.
            this.robotCache.put(dbData.getString("ysq_comm_token"),
                    new CdaAgentVO().fromDynamicObject(dbData));

            // 返回父页面
            this.getView().returnDataToParent(true);
            this.getView().close();
        }
    }

}
