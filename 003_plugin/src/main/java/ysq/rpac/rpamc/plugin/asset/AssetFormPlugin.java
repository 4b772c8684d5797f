/*
 * Drives the modal edit form for a variable. Before data binding, it fills the robot-range combo
 * with agents from the current org's subordinate orgs and copies the stored value into the
 * password field, decrypting it when the type is password. It also makes one of the two value
 * fields required, based on the type. While the user edits, propertyChanged swaps that rule and
 * clears the values when the type changes. It also keeps the robot-range selection either the
 * department-wide code alone or a list without it. beforeClick on the OK button blocks the save on
 * a duplicate name or a text value over the limit.
 */
package ysq.rpac.rpamc.plugin.asset;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAssetConstant;
import ysq.rpac.rpamc.common.enums.AssetType;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.utils.SecretUtil;

/**
 * Description : 变量维护插件
 **/
public class AssetFormPlugin extends AbstractFormPlugin {

    private final Log log = LogFactory.getLog(this.getClass());
    public static final String YSQ_ASSET_VALUE_EDIT = "ysq_asset_value";
    public static final String YSQ_ORG_SEL = "ysq_org_sel";
    public static final String YSQ_BTOK = "ysq_btok";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The form is forced to modal display, whatever show type the caller set.
        e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is registered here, but beforeClick still checks the key before doing
        // anything.
        Button button = (Button) this.getView().getControl(YSQ_BTOK);
        button.addClickListener(this);
    }

    /**
     * 点击保存操作时进行校验
     *
     * @param evt 事件
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // 点击保存按钮
        if (StringUtils.equals(key, YSQ_BTOK)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            long assetId = dataEntity.getLong("id");
            String assetName = dataEntity.getString("ysq_asset_name");
            QFilter qFilter = new QFilter("ysq_asset_name", "=", assetName);
            // The id != assetId filter excludes the record being edited, so re-saving an existing
            // variable under its own name is not counted as a duplicate.
            QFilter idFilter = new QFilter("id", "!=", assetId);
            boolean exists = QueryServiceHelper.exists("ysq_rpa_asset", new QFilter[]{qFilter, idFilter});
            if (exists) {
                this.getView().showTipNotification("变量名已存在");
                // Cancelling does not return early, so the text-length check below still runs and
                // can show a second notification.
                evt.setCancel(true);
            }
            String type = dataEntity.getString("ysq_asset_type");
            if (AssetType.TEXT.getCode().equals(type)) {
                // For text variables, the password field is emptied on the entity before saving.
                // The length is measured on the tag field, which holds the full text.
                dataEntity.set("ysq_asset_value_pass", null);
                String value = dataEntity.getString("ysq_asset_value_tag");
                if (StringUtils.length(value) > YsqAssetConstant.LIMIT_TEXT_SIZE) {
                    this.getView().showTipNotification("变量值最大为4096字符");
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // This runs on every bind, so the combo items and the password field are rebuilt each time
        // the form data is shown.
        this.initData();
        this.initEdit();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        super.propertyChanged(changeArgs);
        String fieldKey = changeArgs.getProperty().getName();
        if ("ysq_asset_type".equals(fieldKey)) {
            IDataModel model = this.getModel();
            ChangeData[] changeSet = changeArgs.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                // Only the first entry of the change set is read.
                Object newValue = changeSet[0].getNewValue();
                if (newValue != null) {
                    String type = newValue.toString();
                    if (AssetType.TEXT.getCode().equals(type)) {
                        // Switching to text makes the large-text field required and the password
                        // field optional. It then clears both the editor's value and its tag field
                        // so no earlier text survives. updateView refreshes the editor display.
                        setMustInput(YSQ_ASSET_VALUE_EDIT, true);
                        setMustInput("ysq_asset_value_pass", false);
                        // 清空两个变量值字段的值与编辑框展示值
                        LargeTextOtherEdit largeTextEdit = (LargeTextOtherEdit) this.getView().getControl(YSQ_ASSET_VALUE_EDIT);
                        String tagPropName = largeTextEdit.getTagFieldKey();
                        model.setValue(YSQ_ASSET_VALUE_EDIT, null);
                        model.setValue(tagPropName, null);
                        this.getView().updateView(YSQ_ASSET_VALUE_EDIT);
                    } else {
                        // Any non-text type makes the password field required and clears it.
                        setMustInput(YSQ_ASSET_VALUE_EDIT, false);
                        setMustInput("ysq_asset_value_pass", true);
                        // 原字段值赋值置空
                        model.setValue("ysq_asset_value_pass", null);
                    }
                }
            } else {
                this.log.info("变量类型下拉列表选择为空");
            }
        } else if ("ysq_robots_no_sel".equals(fieldKey)) {
            ChangeData[] changeSet = changeArgs.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                Object newValue = changeSet[0].getNewValue();
                if (newValue != null) {
                    String value = newValue.toString();
                    // Java's split drops trailing empty strings, so a value such as ",r1,D," (D
                    // being the department-wide code) splits into "", "r1", "D". Its last element
                    // is D, so the value collapses to ",D,". Picking D last therefore replaces the
                    // other picks. When any other item is picked last, the literal segment
                    // ",-deptall-," is replaced by a single comma.
                    String[] split = value.split(",");
                    if (RobotRangeEnums.DEPTALL.getCode().equals(split[split.length - 1])) {
                        this.getModel().setValue("ysq_robots_no_sel",
                                "," + RobotRangeEnums.DEPTALL.getCode() + ",");
                    } else {
                        String replace = value.replace(",-deptall-,", ",");
                        this.getModel().setValue("ysq_robots_no_sel",replace);
                    }
                }
            }
        }
    }

    private void initData() {
        // 机构查询
        long orgId = RequestContext.get().getOrgId();
        List<Long> childIds = new ArrayList<>();
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        // The returned subordinate org ids limit which agents bindAgent offers in the robot combo.
        childIds = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIds, true);
        this.bindAgent(childIds);
        this.pwdEcho();
    }

    /**
     * 密码回显
     */
    private void pwdEcho() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String type = dataEntity.getString("ysq_asset_type");
        String pass = dataEntity.getString("ysq_asset_value_tag");
        // Only password-type values are decrypted. Any other value, including a blank one, is
        // copied as stored into ysq_asset_value_pass, so text variables also get their tag text in
        // that field.
        if (StringUtils.isNotBlank(pass) && AssetType.PASSWORD.getCode().equals(type)) {
            pass = SecretUtil.desDecrypt(pass);
        }
        model.setValue("ysq_asset_value_pass", pass);
    }

    private void bindOrg() {
        long orgId = RequestContext.get().getOrgId();
        this.getOrgList(orgId);
    }

    private void initEdit() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Applies the same required-field rule as propertyChanged to the loaded type, without
        // clearing anything. A blank type counts as non-text, so the password field becomes
        // required.
        if (dataEntity != null) {
            String assetType = dataEntity.getString("ysq_asset_type");
            if (AssetType.TEXT.getCode().equals(assetType)) {
                setMustInput(YSQ_ASSET_VALUE_EDIT, true);
                setMustInput("ysq_asset_value_pass", false);
            } else {
                setMustInput(YSQ_ASSET_VALUE_EDIT, false);
                setMustInput("ysq_asset_value_pass", true);
            }
        }
    }

    /**
     * 绑定应用智能体显示数据
     */
    private void bindAgent(List<Long> childIds) {
        ComboEdit agentCom = (ComboEdit) this.getControl("ysq_robots_no_sel");
        List<ComboItem> data = new ArrayList<ComboItem>();
        QFilter filter = new QFilter("org", "in", childIds);
        ArrayList<String> agentType = new ArrayList<>();
        agentType.add("robot");
        agentType.add("assistant");
        // The or clause is added after the and clause. Agents are loaded when they belong to the
        // given orgs with type robot or assistant, or when their type is standardRobot.
        filter.and(new QFilter("ysq_agent_type", "in", agentType));
        filter.or(new QFilter("ysq_agent_type", "=", "standardRobot"));
        String field = "ysq_agent_alias,ysq_agent_no";
        DynamicObject[] processList = BusinessDataServiceHelper.load("ysq_rpa_agent", field, new QFilter[]{filter});
        // The department-wide entry always comes first. Each agent's number becomes the item value
        // and its alias the caption.
        data.add(new ComboItem(new LocaleString(RobotRangeEnums.DEPTALL.getName()), RobotRangeEnums.DEPTALL.getCode()));
        for (DynamicObject dynamicObject : processList) {
            Object code = dynamicObject.get("ysq_agent_no");
            Object name = dynamicObject.get("ysq_agent_alias");
            data.add(new ComboItem(new LocaleString(name.toString()), code.toString()));
        }
        agentCom.setComboItems(data);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String robots = dataEntity.getString("ysq_robots_no_sel");
        // An empty selection, stored blank or as ",,", defaults to the department-wide code
        // wrapped in commas. This matches the comma-wrapped format that propertyChanged writes.
        if (StringUtils.isBlank(robots) || ",,".equals(robots)) {
            this.getModel().setValue("ysq_robots_no_sel",
                    "," + RobotRangeEnums.DEPTALL.getCode() + ",");
        }
    }

    /**
     * 设置是否字段必填
     */
    private void setMustInput(String key, boolean bl) {
        // The required flag is set on both the field's property and its edit control for the given
        // key.
        TextEdit asserValueEdit = (TextEdit) this.getControl(key);
        TextProp asserValueProperty = (TextProp) asserValueEdit.getProperty();
        asserValueProperty.setMustInput(bl);
        asserValueEdit.setMustInput(bl);
    }

    /**
     * 查询全部组织树数据
     */
    private List<Map<String, Object>> getOrgList(Long parentId) {
        OrgTreeParam param = new OrgTreeParam();
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        param.setId(parentId);
        param.setOrgViewNumber("01");
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        List<Map<String, Object>> rootInfoMap = orgService.getTreeChildrenMap(param);
        ComboEdit agentCom = (ComboEdit) this.getControl(YSQ_ORG_SEL);
        List<ComboItem> data = new ArrayList<ComboItem>();
        for (Map<String, Object> map : rootInfoMap) {
            Object code = map.get("id");
            Object name = map.get("name");
            data.add(new ComboItem(new LocaleString(name.toString()), code.toString()));
        }
        agentCom.setComboItems(data);
        return rootInfoMap;
    }
}
