/*
 * Drives the queue edit form. It opens the form as a modal dialog, retitles it for an existing
 * record and fills the robot multi-select combo from agents of the current organization and its
 * child organizations. It also blocks saving while another queue already has the same name. The
 * robot selection is kept as a comma-wrapped code string such as ",r1,r2,". propertyChanged stops
 * the department-wide entry from being combined with single robots, and bindAgent defaults an
 * empty selection to that entry.
 */
package ysq.rpac.rpamc.plugin.queues;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * @description: 流程队列表单插件
 */
public class QueuesFormPlugin extends AbstractFormPlugin {

    private final Log log = LogFactory.getLog(this.getClass());
    // 保存
    private static final String YSQ_BTN_SAVE = "ysq_btn_save";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Forces a modal dialog whatever open style the caller asked for.
        e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        Long fid = dataEntity.getLong("id");
        // A null or 0 id is treated as a new record, which keeps the form's default title.
        if (fid != null && (!fid.equals(0L))) {
            this.getView().setFormTitle(new LocaleString("编辑数据空间"));
        }
        // 加载当前组织及下级组织的机器人到下拉框
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getView().getControl(YSQ_BTN_SAVE);
        // Registering this plugin as the click listener is what routes clicks on the save button
        // into beforeClick below.
        button.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, YSQ_BTN_SAVE)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // For a new record fid is 0, so the id != 0 condition excludes nothing and the name is
            // compared with every stored queue.
            Long fid = dataEntity.getLong("id");
            String queueName = dataEntity.getString("ysq_queue_name");
            // 重复性校验
            boolean exists = QueryServiceHelper.exists("ysq_rpa_queues", new QFilter[]{new QFilter("ysq_queue_name", "=",
                    queueName), new QFilter("id", "!=", fid)});
            // The duplicate-name check leaves out the record itself, so a record can keep its own
            // name but cannot take another queue's (logs are cleared by queue name).
            if (exists) {
                this.getView().showTipNotification("数据空间名已存在。");
                // Cancelling here stops the save click before any save runs, and the user keeps
                // the form open to rename.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        super.propertyChanged(changeArgs);
        String fieldKey = changeArgs.getProperty().getName();
        // The combo stores its selection as codes separated and wrapped by commas.
        if ("ysq_robots_no_sel".equals(fieldKey)) {
            ChangeData[] changeSet = changeArgs.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                Object newValue = changeSet[0].getNewValue();
                if (newValue != null) {
                    String value = newValue.toString();
                    // String.split drops trailing empty strings, so ",r1,r2," yields ["", "r1",
                    // "r2"] and the last element is the last code in the string.
                    String[] split = value.split(",");
                    // When the last code is the department-wide entry, every other choice is
                    // dropped: ",r1,X," becomes ",X," where X is the code of
                    // RobotRangeEnums.DEPTALL.
                    if (RobotRangeEnums.DEPTALL.getCode().equals(split[split.length - 1])) {
                        this.getModel().setValue("ysq_robots_no_sel", "," + RobotRangeEnums.DEPTALL.getCode() + ",");
                    } else {
                        // Otherwise any literal ",-deptall-," piece is collapsed to one comma, so
                        // ",-deptall-,r1," becomes ",r1,".
                        String replace = value.replace(",-deptall-,", ",");
                        this.getModel().setValue("ysq_robots_no_sel", replace);
                    }
                }
            }
        }
    }

    private void initData() {
        // The organization is taken from the current request context, and UserUtils.getChildOrg
        // supplies the organization ids that the agent query is limited to.
        long orgId = RequestContext.get().getOrgId();
        List<Long> childOrg = UserUtils.getChildOrg(orgId);
        bindAgent(childOrg);
    }

    private void bindAgent(List<Long> childOrg) {
        ComboEdit comboEdit = (ComboEdit) getControl("ysq_robots_no_sel");
        ArrayList<ComboItem> data = new ArrayList<>();
        // 构造过滤条件
        ArrayList<String> agentTypes = new ArrayList<>();
        agentTypes.add("robot");
        agentTypes.add("assistant");
        QFilter filter = new QFilter("org", "in", childOrg);
        filter.and(new QFilter("ysq_agent_type", "in", agentTypes));
        // The standardRobot condition is joined with or, after the org and type conditions have
        // been joined with and.
        filter.or(new QFilter("ysq_agent_type", "=", "standardRobot"));
        String field = "ysq_agent_alias,ysq_agent_no";
        DynamicObject[] processList = BusinessDataServiceHelper.load("ysq_rpa_agent", field, new QFilter[]{filter});
        // The department-wide entry is always the first combo item, ahead of the loaded agents,
        // with the name and code from RobotRangeEnums.DEPTALL.
        data.add(new ComboItem(new LocaleString(RobotRangeEnums.DEPTALL.getName()), RobotRangeEnums.DEPTALL.getCode()));
        for (DynamicObject dynamicObject : processList) {
            Object code = dynamicObject.get("ysq_agent_no");
            Object name = dynamicObject.get("ysq_agent_alias");
            // Each agent is shown by alias but stored by agent number, so the saved selection
            // string holds agent numbers.
            data.add(new ComboItem(new LocaleString(name.toString()), code.toString()));
        }
        comboEdit.setComboItems(data);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String robots = dataEntity.getString("ysq_robots_no_sel");
        // A blank value or ",," (wrapping commas with nothing between) counts as no selection and
        // is replaced by the department-wide entry.
        if (StringUtils.isBlank(robots) || ",,".equals(robots)) {
            this.getModel().setValue("ysq_robots_no_sel", "," + RobotRangeEnums.DEPTALL.getCode() + ",");
        }
    }
}
