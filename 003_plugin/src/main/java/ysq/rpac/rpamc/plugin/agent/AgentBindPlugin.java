/*
 * Drives a popup that binds a chosen user to ysq_rpa_agent records of type assistant and studio.
 * When the user field changes, two existence queries tick the robot and studio checkboxes so they
 * match the records that user already has. On the OK button, beforeClick first checks that a user
 * is chosen. For each ticked type, it also checks that a license remains or that a record for that
 * user and type already exists, and cancels the click otherwise. click then runs bindOk, which
 * creates the records that are missing for ticked types, deletes records for unticked types,
 * returns true to the parent form and closes the view.
 */
package ysq.rpac.rpamc.plugin.agent;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.common.utils.PermOrgsUtils;

/**
 * @desc 客户化插件：
 * 绑定机器人，弹窗插件
 */
public class AgentBindPlugin extends AbstractFormPlugin {
	/**
	 * Key of the confirm button; registerListener, beforeClick and click all match the clicked
	 * control against it.
	 */
	private static String keyButton = "btnok";
    private static String keyUser = "ysq_user";
	/**
	 * Checkbox for the assistant type; propertyChanged sets it, beforeClick and bindOk read it.
	 */
	private static String ysqCboxRobot = "ysq_cbox_robot";
	/**
	 * Checkbox for the studio type, handled the same way as the robot checkbox.
	 */
	private static String ysqCboxStudio = "ysq_cbox_studio";
	/**
	 * Shared cache keyed by a record's ysq_comm_token; bindOk removes the entry when it deletes an
	 * assistant record.
	 */
	private static RobotCache robotCache = RobotCache.getInstance();
    /**
     * Property read from the picked user in propertyChanged to get the id used in the creator
     * filters.
     */
    private static String masterid = "masterid";
	private static Log log = LogFactory.getLog(AgentBindPlugin.class);

    /**
     * 属性值改变事件，当值发生改变时，触发该方法
     */
    public void propertyChanged(PropertyChangedArgs e) {

        // 获取触发变化的字段名
        String fieldKey = e.getProperty().getName();

        // 判断是否为用户字段
        if (StringUtils.equals(keyUser, fieldKey)) {
            // 获取变化的集合
            ChangeData[] change = e.getChangeSet();
            // 获取第一条数据变化后的值
            DynamicObject newValue = (DynamicObject) change[0].getNewValue();
            // 用户被清空时无需查询
            if (newValue == null) {
                // Base handling still runs when the user is cleared; the checkboxes keep their
                // previous values.
                super.propertyChanged(e);
                return;
            }
            Long userId = (Long) newValue.get(masterid);
            // 获取当前表单模型
            IDataModel model = this.getModel();

            // 根据所选用户已绑定的客户端类型勾选对应选项
            QFilter qFilters001 = new QFilter("creator", "=", userId);
            QFilter qFilters002 = new QFilter("ysq_agent_type", "=", "assistant");
            // Both queries share the creator filter and differ only in agent type, so each
            // checkbox reflects one type on its own. For example, a user with only a studio record
            // ends with robot false and studio true.
            boolean exists = QueryServiceHelper.exists("ysq_rpa_agent", new QFilter[]{qFilters001, qFilters002});
            if (exists) {
                model.setValue(ysqCboxRobot, true);
            } else {
                model.setValue(ysqCboxRobot, false);
            }

            QFilter qFilters003 = new QFilter("ysq_agent_type", "=", "studio");
            boolean exists1 = QueryServiceHelper.exists("ysq_rpa_agent", new QFilter[]{qFilters001, qFilters003});
            if (exists1) {
                model.setValue(ysqCboxStudio, true);
            } else {
                model.setValue(ysqCboxStudio, false);
            }
        }

        super.propertyChanged(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取按钮控件，设置监听
        Button button = (Button) this.getView().getControl(keyButton);
        // Registering this plugin as a click listener is what makes beforeClick and click fire for
        // the OK button.
        button.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control control = (Control) evt.getSource();

        // 获取点击的控件Key，进行判断
        String key = control.getKey();

        // 判断点击的是否为指定按钮
        if (StringUtils.equals(keyButton, key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject user = (DynamicObject) dataEntity.get(keyUser);
            // 点击按钮手动校验必录字段逻辑。
            if (user == null) {
                // Cancelling the event here stops click from running, so bindOk is not reached for
                // this attempt.
                this.getView().showTipNotification("未选择“用户”。");
                evt.setCancel(true);
                return;
            }
            Boolean isRobot = (Boolean) this.getModel().getValue(ysqCboxRobot);
            Boolean isStudio = (Boolean) this.getModel().getValue(ysqCboxStudio);
            Long userId = (Long) user.get("id");
            // The license is consulted only when the box is ticked. If no license is left, the
            // bind is still allowed when the user already owns an assistant record, because bindOk
            // then keeps that record instead of creating one.
            if (isRobot && !LicenseUtils.remainingLicCheck("assistant")) {
                // 许可不足时，判断选中用户是否已经在数据库归档，
                // 若已经存在，则放行，若不存在，则提示无可用许可，无法继续进行绑定。
                QFilter qFilters001 = new QFilter("creator", "=", userId);
                QFilter qFilters002 = new QFilter("ysq_agent_type", "=", "assistant");
                DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_agent", "id", new QFilter[]{qFilters001, qFilters002});
                // An empty result means a new record would be needed, and no license is left to
                // cover it.
                if (query.size() == 0) {
                    this.getView().showTipNotification("有人值守机器人无可用许可。");
                    evt.setCancel(true);
                    return;
                }
            }
            // Same rule for the studio type, checked only after the assistant check has passed.
            if (isStudio && !LicenseUtils.remainingLicCheck("studio")) {
                // 许可不足时，判断选中用户是否已经在数据库归档，
                // 若已经存在，则放行，若不存在，则提示无可用许可，无法继续进行绑定。
                QFilter qFilters001 = new QFilter("creator", "=", userId);
                QFilter qFilters002 = new QFilter("ysq_agent_type", "=", "studio");
                DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_agent", "id", new QFilter[]{qFilters001, qFilters002});
                if (query.size() == 0) {
                    this.getView().showTipNotification("设计器无可用许可。");
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();

        // 获取点击的控件Key，进行判断
        String key = control.getKey();

        // 判断点击的是否为指定按钮
        if (StringUtils.equals(keyButton, key)) {
            // Only reached when beforeClick did not cancel the event.
            bindOk(control);
        }
    }

    /**
     * Reconciles the user's stored records with the two checkboxes, one type at a time. Ticking
     * both can create up to two records, and unticking both can delete both.
     */
    private void bindOk(Control control) {
        // 获取表单模型
        IDataModel model = control.getModel();

        Boolean assistant = (Boolean) model.getValue("ysq_cbox_robot");
        Boolean boxStudio = (Boolean) model.getValue("ysq_cbox_studio");

        // 获取当前选中的用户
        DynamicObject user = (DynamicObject) model.getValue(keyUser);
        if (user == null) {
            this.getView().showTipNotification("未选择“用户”。");
            return;
        }

        // 若不为空，继续进行
        Long userId = (Long) user.get("id");

        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);

        // bindAgent later takes the name and id from this user info. An empty result stops the
        // method before any record is created or deleted.
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
        if (CollectionUtils.isEmpty(userInfoList)) {
            this.getView().showTipNotification("所选用户信息不存在或已被删除");
            return;
        }

        // 判断是否选中了有人值守机器人
        if (Boolean.TRUE.equals(assistant)) {
            // 若选中则执行绑定动作

            // 判断当前数据库归档信息是否已存在，
            // 若已存在，放行
            // 若不存在，进行绑定步骤
            // 查数据库归档
            QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", "assistant");
            QFilter userFilter = new QFilter("creator", "=", userId);

            QFilter[] filters = new QFilter[] { userFilter, agentTypeFilter };
            String feild = YsqAgentConstant.selAllFileds();
            DynamicObject agent = null;
            try {
                // A lookup failure is logged at debug level and treated as no record, which leads
                // to creating a new one.
                agent = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", feild, filters);
            } catch (Exception e) {
                log.debug(e.getMessage());
                agent = null;
            }

            // An existing record is left as it is, so confirming again with the box still ticked
            // creates no duplicate.
            if (agent == null) {
                agent = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_agent");
                // 绑定客户端。
                bindAgent(userInfoList, agent, "assistant");
                // bindAgent fills the new object first, so the save writes a complete record whose
                // creator is the user id the filters above search on.
                SaveServiceHelper.save(new DynamicObject[]{agent});
            }
        } else {
            // 判断当前归档是否存在，若存在，进行清除动作，清除数据库信息
            QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", "assistant");
            QFilter userFilter = new QFilter("creator", "=", userId);

            QFilter[] filters = new QFilter[] { userFilter, agentTypeFilter };
            String feild = YsqAgentConstant.selAllFileds();
            DynamicObject agent = null;
            try {
                agent = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", feild, filters);
            } catch (Exception e) {
                log.debug(e.getMessage());
                agent = null;
            }
            // Before deleting, the cache entry under the record's ysq_comm_token is dropped so the
            // cache no longer holds the removed record.
            if (agent != null) {
                // 清除缓存记录
                String commtoken = agent.getString("ysq_comm_token");
                if (StringUtils.isNotBlank(commtoken)) {
                    robotCache.remove(commtoken);
                }
                // Deletes by the same creator and type filters, so every matching assistant record
                // of this user is removed, not only the loaded one.
                DeleteServiceHelper.delete("ysq_rpa_agent", filters);
            }
        }

        // 判断是否选中了设计器
        if (Boolean.TRUE.equals(boxStudio)) {
            // 若选中则执行绑定动作

            // 判断当前数据库归档信息是否已存在，
            // 若已存在，放行
            // 若不存在，进行绑定步骤
            // 查数据库归档
            QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", "studio");
            QFilter userFilter = new QFilter("creator", "=", userId);

            QFilter[] filters = new QFilter[] { userFilter, agentTypeFilter };
            String feild = YsqAgentConstant.selAllFileds();
            DynamicObject agent = null;
            try {
                agent = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", feild, filters);
            } catch (Exception e) {
                log.debug(e.getMessage());
                agent = null;
            }

            if (agent == null) {
                agent = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_agent");
                // 绑定客户端。
                bindAgent(userInfoList, agent, "studio");
                SaveServiceHelper.save(new DynamicObject[]{agent});
            }
        } else {
            // 清除当前用户的设计器归档信息
            QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", "studio");
            QFilter userFilter = new QFilter("creator", "=", userId);

            QFilter[] filters = new QFilter[] { userFilter, agentTypeFilter };
            // Unlike the assistant branch, this deletes directly without loading the record or
            // touching the robot cache.
            DeleteServiceHelper.delete("ysq_rpa_agent", filters);
        }

        // 返回数据给父页面并关闭
        this.getView().returnDataToParent(true);
        // Closes only after both types have been reconciled; the true passed to the parent marks
        // that the bind was applied.
        this.getView().close();
    }

    /**
     * Fills a new record from the first user info map. The user's id becomes creator, modifier
     * and, as a string, ysq_agent_no, and the user's name becomes both alias and rpa user name.
     * For example, a user with id 1001 gets creator 1001 and agent number "1001".
     */
    private void bindAgent(List<Map<String, Object>> userInfoList, DynamicObject agent, String type) {
        Map<String, Object> map = userInfoList.get(0);
        Long id = (Long) map.get("id");
        String name = map.get("name").toString();
        agent.set("ysq_agent_alias", name);
        agent.set("ysq_agent_type", type);
        agent.set("ysq_is_manager", "yes");
        agent.set("ysq_rpa_user_name", name);
        agent.set("ysq_status", "yes");
        agent.set("ysq_under_managerment", "no");
        agent.set("ysq_auto_login", "no");
        agent.set("modifier", id);
        // creator is the field every lookup in this class filters on, so this is what lets later
        // checks find the record.
        agent.set("creator", id);
        agent.set("org", PermOrgsUtils.agentNewOrgId(id, null));
        agent.set("ysq_agent_no", id.toString());

        // Any type other than studio starts with the OFFLINE status code; studio records get a
        // literal dash instead.
        if (!StringUtils.equals(type, "studio")) {
            agent.set("ysq_data_status", RoborDataStatusEnums.OFFLINE.getCode());
        } else {
            agent.set("ysq_data_status", "-");
        }

        agent.set("createtime", new Date());
        agent.set("modifytime", new Date());
    }

}
