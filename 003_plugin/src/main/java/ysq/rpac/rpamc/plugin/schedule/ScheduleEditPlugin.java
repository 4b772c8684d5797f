/*
 * Drives the form for adding and editing a process schedule: which RPA process runs, which
 * version, on which robots, on what timetable and with what run parameters. On binding, it fills
 * the process, version and robot dropdowns, restores the timing fields from the stored command and
 * time, and decodes the stored parameter text. Changing a field cascades: the process code rebinds
 * robots and versions and reloads parameters, the version reloads parameters, and the mode toggles
 * which timing fields show. Saving checks the settings, creates or rebuilds the platform task job,
 * fills the derived columns, encodes the parameters and invokes the form's save, optionally after
 * a confirm that also cancels pending jobs. The parameter dialog hands edited parameters back
 * through the close callback.
 */
package ysq.rpac.rpamc.plugin.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.common.Strings;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.enums.ScheduleModelEnums;
import ysq.rpac.rpamc.common.model.ParamsVo;
import ysq.rpac.rpamc.common.model.dto.ProcessVersionDTO;
import ysq.rpac.rpamc.common.servicehelper.ScheduleServiceHelper;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;
import ysq.rpac.rpamc.common.utils.CronExpressionUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.KdPageUtils;
import ysq.rpac.rpamc.common.utils.ScheduleUtils;
import ysq.rpac.rpamc.common.utils.TriggerTimeUtils;
import ysq.rpac.rpamc.common.utils.ViewDataValueUtils;

/**
 * 调度新增编辑界面插件.
 */
public class ScheduleEditPlugin extends AbstractFormPlugin {

    /**
     * Used where a parameter parse or a schedule reload throws and the failure is swallowed after
     * logging.
     */
    private final Log log = LogFactory.getLog(getClass());

    /**
     * Matched with endsWith in beforeClick and click, so any control whose key ends with this text
     * is treated as the save button.
     */
    public static final String KEY_YSQ_BTN_SAVE = "ysq_btn_save";
    public static final String KEY_YSQ_SEL_ROBOT_LIST = "ysq_exec_robots_no";
    /**
     * Callback id that ties the confirm box shown in beforeClick to the branch taken in
     * confirmCallBack.
     */
    public static final String KEY_SCHDULE_DEIT_CHICK = "key_schdule_deit_chick";

    /**
     * Action id of the parameter dialog's close callback; closedCallBack only accepts returned
     * data carrying this id.
     */
    public static final String YSQ_CLOSEBACK_PARAM = "ysq_closeback_param";
    public static final String YSQ_CLOSEBACK_FILE = "ysq_closeback_file";
    /**
     * Button that opens the run-parameter dialog; it is hidden unless the schedule currently holds
     * non-blank parameter text.
     */
    public static final String YSQ_PARAM_SAVE = "ysq_param_save";
    /**
     * Form id of the modal dialog opened by openParam.
     */
    public static final String YSQ_RPA_SCH_PARAM = "ysq_rpa_sch_param";

    /**
     * Attachment panel whose entries putParamFile matches against file-type parameter values by
     * uid.
     */
    public static final String YSQ_RPA_SCH_FILE = "ysq_attachmentpanelap";
    /**
     * Entry table that bindParamsTable clears and refills from the parameter text.
     */
    public static final String KEY_PARAMS_TABLES = "ysq_params_table";

    /**
     * Container shown and hidden together with the parameter button in upDateParams.
     */
    public static final String YSQ_PARAM_FLEX = "ysq_param_flex";


    private HashMap<String, String> properties = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        // Both buttons report to this plugin, and beforeClick and click tell them apart by key
        // suffix.
        super.registerListener(e);
        Button button = (Button) this.getView().getControl(KEY_YSQ_BTN_SAVE);
        button.addClickListener(this);
        Button buttonTest = (Button) this.getView().getControl(YSQ_PARAM_SAVE);
        buttonTest.addClickListener(this);
    }

    /**
     * The order matters: process choices are bound first, then the stored process code fills
     * versions and robots, then the timing fields are restored, and the parameter text is decoded
     * before its blankness decides whether the parameter button shows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long orgId = RequestContext.get().getOrgId();
        List<Long> childIds = new ArrayList<>();
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        // Collects the org ids under the user's current org; only processes owned by these orgs
        // are offered.
        childIds = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIds, true);

        bindProcess(childIds);
        DynamicObject data = getModel().getDataEntity();
        initProcInfos(data);
        initTimeConfigs(data);
        initSchParam(data);
        // Hidden by default; shown below only when the decoded parameter text is non-blank.
        getView().setVisible(false, YSQ_PARAM_SAVE);
        Object schParam = getModel().getValue("ysq_sch_param_tag");
        if (schParam != null) {
            if (StringUtils.isNotBlank(schParam.toString())) {
                getView().setVisible(true, YSQ_PARAM_SAVE);
            }
        }

        //列表进行新增调度，回填流程、版本以及运行参数
        if (getView().getFormShowParameter().getCustomParam("routerParam") != null) {
            // Opening from the list passes a JSON process/version pair; the code and version are
            // written into the model, and the parameters of that version are then loaded
            // explicitly.
            ProcessVersionDTO processVersionDTO = JSONObject.parseObject(getView().getFormShowParameter().getCustomParam("routerParam").toString(), ProcessVersionDTO.class);
            this.getModel().setValue("ysq_proc_code", processVersionDTO.getProcCode());
            this.getModel().setValue("ysq_proc_ver", processVersionDTO.getProcVersion());
            this.upDateParams(processVersionDTO.getProcCode());
        }
    }

    private void initSchParam(DynamicObject data) {
        // The stored parameter text is base64-encoded by disposeParam on save; it is decoded here
        // so every other method works on the JSON text. Blank text is left as is.
        String params = data.getString("ysq_sch_param_tag");

        if (StringUtils.isNotBlank(params)) {
            String jsonParma = IsearchFileUtils.base64ToParams(params);
            data.set("ysq_sch_param_tag", jsonParma);
        }
    }

    private void bindParamsTable() {
        // Clearing first keeps rows from an earlier parse from piling up when the table is
        // rebuilt.
        getModel().getEntryEntity(KEY_PARAMS_TABLES).clear();
        DynamicObjectCollection rows = getModel().getEntryEntity(KEY_PARAMS_TABLES);

        // The row type is taken from the form metadata so each new row matches the entry table's
        // schema.
        EntryProp entryProrp = (EntryProp) getModel().getDataEntityType().getProperties().get("ysq_params_table");
        EntryType entryType = (EntryType) entryProrp.getItemType();
        DynamicObject schData = getModel().getDataEntity();
        if (schData != null) {
            String param = schData.getString("ysq_sch_param_tag");
            // Each parsed parameter becomes one row, in the order the parser returns them.
            List<ParamsVo> list = IsearchFileUtils.analysisParam(param);
            for (ParamsVo paramsVo : list) {
                DynamicObject entry = new DynamicObject(entryType);
                entry.set("ysq_params_name", paramsVo.getParamsName());
                entry.set("ysq_params_desc", paramsVo.getParamsDesc());
                entry.set("ysq_params_type", paramsVo.getParamsType());
                //处理复选框类型为空的情况
                if ("checkbox".equals(paramsVo.getParamsType())
                        && StringUtils.isBlank(paramsVo.getParamsDefValue())) {
                    entry.set("ysq_params_def_value", "false");
                } else {
                    entry.set("ysq_params_def_value", paramsVo.getParamsDefValue());
                }

                String paramsRequired = paramsVo.getParamsRequired();
                String blStr = "否";
                // Only "1", compared case-insensitively, maps to "是"; "0", blank or any other text
                // shows "否".
                if (StringUtils.isNotBlank(paramsRequired) && paramsRequired.equalsIgnoreCase("1")) {
                    blStr = "是";
                }
                entry.set("ysq_params_required", blStr);
                entry.set("ysq_params_help", paramsVo.getParamsHelp());
                rows.add(entry);
            }
        }
    }

    /**
     * Reverses what saveSchedule stores: the saved command and time are unpacked back into the
     * per-mode fields, falling back to values built from the current UI when the entity has none.
     */
    private void initTimeConfigs(DynamicObject data) {
        IDataModel dataModel = getModel();
        String schModel = data.getString("ysq_schedule_mode");
        // An empty stored time falls back to the hour-minute text of the visible time field.
        String schTime = data.getString("ysq_schedule_time").equals("") ? ViewDataValueUtils.getValHourMinStr(dataModel, "ysq_sch_time") : data.getString("ysq_schedule_time");
        String cronExpression = ViewDataValueUtils.getValStr(dataModel, "ysq_schedule_expre");
        String minSplit = ViewDataValueUtils.getValStr(dataModel, "ysq_min_split");
        String hourSplit = ViewDataValueUtils.getValStr(dataModel, "ysq_hour_split");
        String week = ViewDataValueUtils.getValStr(dataModel, "ysq_week");
        String monthSelMonth = ViewDataValueUtils.getValStr(dataModel, "ysq_month_selm");
        String monthSelDay = ViewDataValueUtils.getValStr(dataModel, "ysq_month_seld");
        // Commands are rebuilt from UI values only as a fallback; a null result (invalid input)
        // becomes {"0"} so index 0 can still be read.
        String[] scheduleCommandArr = CronExpressionUtils.buildCommands(schModel, cronExpression, minSplit, hourSplit, schTime, week, monthSelMonth, monthSelDay);
        if (null == scheduleCommandArr) {
            scheduleCommandArr = new String[]{"0"};
        }

        //优先从数据库取数，没有时使用界面值
        String schCommand = data.getString("ysq_schedule_command").equals("") ? scheduleCommandArr[0] : data.getString("ysq_schedule_command");
        // TIME and CRON modes have nothing to unpack; the cron expression field stands on its own.
        if (ScheduleModelEnums.TIME.getCode().equals(schModel) || ScheduleModelEnums.CRON.getCode().equals(schModel)) {

        } else if (ScheduleModelEnums.MIN.getCode().equals(schModel)) {
            // In MIN mode the command is the minute interval, e.g. "5" sets the split to 5;
            // non-numeric text makes parseInt throw.
            getModel().setValue("ysq_min_split", Integer.parseInt(schCommand));
        } else if (ScheduleModelEnums.HOUR.getCode().equals(schModel)) {
            // In HOUR mode the time holds the minute within the hour and the command the hour
            // interval, e.g. time "15" and command "2" give minute 15 every 2 hours. An empty time
            // falls back to the minute-split text.
            schTime = schTime.equals("") ? minSplit : schTime;
            getModel().setValue("ysq_min_split", Integer.parseInt(schTime));
            getModel().setValue("ysq_hour_split", Integer.parseInt(schCommand));
        } else if (ScheduleModelEnums.DAY.getCode().equals(schModel)) {
            // DAY mode keeps only the time of day, parsed back into the hour-minute field value.
            getModel().setValue("ysq_sch_time", ViewDataValueUtils.parseStrToHourMinVal(schTime));
        } else if (ScheduleModelEnums.WEEK.getCode().equals(schModel)) {
            getModel().setValue("ysq_sch_time", ViewDataValueUtils.parseStrToHourMinVal(schTime));
            // WEEK mode stores the chosen weekdays as the command.
            getModel().setValue("ysq_week", schCommand);
        } else if (ScheduleModelEnums.MONTH.getCode().equals(schModel)) {
            // MONTH mode expects the command as days, one space, months; e.g. "1,15 3,6" sets days
            // "1,15" and months "3,6". A command without a space has no second element.
            String[] dayAndMonthArr = schCommand.split(" ");
            String days = dayAndMonthArr[0];
            String months = dayAndMonthArr[1];
            getModel().setValue("ysq_sch_time", ViewDataValueUtils.parseStrToHourMinVal(schTime));
            getModel().setValue("ysq_month_selm", months);
            getModel().setValue("ysq_month_seld", days);
        }
    }

    private void originalTimeProperties() {
        String schModel = getModel().getDataEntity().getString("ysq_schedule_mode");
    }

    private void initProcInfos(DynamicObject data) {
        //流程版本和master属于两个控件，未必会联动
        String proCode = data.getString("ysq_proc_code");
        if (StringUtils.isBlank(proCode)) {
            return;
        }
        initProcVer(proCode);
        QFilter proCodeFilter = new QFilter("ysq_proc_code", "=", proCode);
        DynamicObject dbProcess = QueryServiceHelper.queryOne("ysq_rpa_process", "org", new QFilter[]{proCodeFilter});

        // No matching process, or a null or zero org, returns early and leaves the robot dropdown
        // unbound.
        if (null == dbProcess) {
            return;
        }
        Long procOrg = dbProcess.getLong("org");
        if (procOrg == null || procOrg == 0) {
            return;
        }
        List<Long> agentOrg = new ArrayList<>();
        List<Long> agentOrgs = new ArrayList<>();
        agentOrgs.add(procOrg);
        agentOrg = OrgUnitServiceHelper.getAllSubordinateOrgs("15", agentOrgs, true);
        bindAgent(agentOrg);
    }


    private void initProcVer(String procCode) {
        // The first item, value "latest", lets the schedule follow the process's current version;
        // getVersion resolves it at save time.
        ComboEdit comboEdit = (ComboEdit) this.getControl("ysq_proc_ver");
        List<ComboItem> data = new ArrayList<>();
        ComboItem textItem = new ComboItem(new LocaleString("始终调度最新版本"), "latest");
        data.add(textItem);

        QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObjectCollection list = QueryServiceHelper.query("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{codeFilter, codeFilter});
        for (DynamicObject dynamicObject : list) {
            // Each version string serves as both caption and value.
            ComboItem oneProcItem = new ComboItem(new LocaleString(dynamicObject.get("ysq_proc_ver").toString()), dynamicObject.get("ysq_proc_ver").toString());
            data.add(oneProcItem);
        }
        comboEdit.setComboItems(data);
    }


    private void bindAgent(List<Long> childIds) {
        // Only agents whose type is "robot" and whose org is in the given list are offered; the
        // caption is the alias and the value is the agent number that saveDbSchdule later splits
        // on commas.
        ComboEdit agentCom = (ComboEdit) getControl("ysq_robots_sel");
        List<ComboItem> data = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "in", childIds);
        QFilter typeFilter = new QFilter("ysq_agent_type", "=", "robot");
        QFilter[] agentFilters = new QFilter[]{orgFilter, typeFilter};
        String field = "ysq_agent_alias,ysq_agent_no";
        DynamicObject[] processList = BusinessDataServiceHelper.load("ysq_rpa_agent", field, agentFilters);
        for (DynamicObject dynamicObject : processList) {

            Object code = dynamicObject.get("ysq_agent_no");
            Object name = dynamicObject.get("ysq_agent_alias");
            data.add(new ComboItem(new LocaleString(name.toString()), code.toString()));
        }
        agentCom.setComboItems(data);
    }

    private void bindProcess(List<Long> childIds) {
        ComboEdit comboEdit = (ComboEdit) this.getControl("ysq_proc_code");
        List<ComboItem> data = new ArrayList<>();

        QFilter processFilter = new QFilter("org", "in", childIds);

        /* 排除标准流程类型的流程 */
        QFilter procTypeFilter = new QFilter("ysq_proc_type", "!=", "standard");
        QFilter[] processFilters = new QFilter[]{processFilter, procTypeFilter};
        String field = "ysq_proc_code,ysq_proc_name";
        DynamicObject[] processList = BusinessDataServiceHelper.load("ysq_rpa_process", field, processFilters);
        for (DynamicObject dynamicObject : processList) {
            String code = dynamicObject.getString("ysq_proc_code");
            String name = dynamicObject.getString("ysq_proc_name");
            // The process code is the stored value and the name is the caption.
            ComboItem oneProcItem = new ComboItem(new LocaleString(name), code);
            data.add(oneProcItem);
        }

        comboEdit.setComboItems(data);

    }


    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        super.propertyChanged(changeArgs);
        // The month check is a separate if, so the day choices refresh whenever the month field
        // changes, independent of the other branches.
        String fieldKey = changeArgs.getProperty().getName();
        if ("ysq_proc_code".equals(fieldKey)) {
            initVerAndAgents(changeArgs);
        } else if ("ysq_proc_ver".equals(fieldKey)) {
            // A version change keeps the process and only reloads the parameters that version
            // defines.
            String procCode = getModel().getValue("ysq_proc_code").toString();
            upDateParams(procCode);

        } else if ("ysq_schedule_mode".equals(fieldKey)) {
            initSchModelSels();
        }
        if ("ysq_month_selm".equals(fieldKey)) {
            initDaySels();
        }
    }


    private void initVerAndAgents(PropertyChangedArgs changeArgs) {
        // Only the first change entry is read; a cleared value (null) does nothing, leaving the
        // previous robots and versions in place.
        ChangeData[] change = changeArgs.getChangeSet();
        if (change != null && change.length > 0) {
            Object newValue = change[0].getNewValue();
            if (newValue != null) {
                String procCode = newValue.toString();
                update(procCode);
                upDateParams(procCode);
            }
        }
    }


    public void update(String procCode) {

        // Reads the owning org of the newly chosen process and rebinds robots to that org's
        // subtree.
        QFilter qFilter = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("ysq_rpa_process", "org", new QFilter[]{qFilter});
        long orgId = dynamicObject.getLong("org");

        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        List<Long> childIds = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIds, true);

        bindAgent(childIds);
        DynamicObject dataEntity = getModel().getDataEntity();
        // The robot selection is cleared because the earlier robots may not belong to the new
        // process's orgs.
        dataEntity.set("ysq_robots_sel", null);
        getView().updateView("ysq_robots_sel");
        // Also resets the chosen version and rebuilds the version list for the new process.
        this.updateVersionDropdownList(procCode);
    }

    private void upDateParams(String procCode) {
        // Copies the selected version's parameter definition into the schedule and shows the
        // parameter controls only when that definition is non-blank; a blank version clears the
        // text and hides them.
        if (StringUtils.isNotBlank(procCode)) {
            Object ver = getModel().getValue("ysq_proc_ver");
            if (ver != null && !Strings.isNullOrEmpty(ver.toString())) {
                QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
                // "latest" is resolved to the process's current version before the version row is
                // queried.
                String version = this.getVersion(procCode);
                QFilter versionFilter = new QFilter("ysq_proc_ver", "=", version);
                DynamicObjectCollection processList = QueryServiceHelper.query("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{codeFilter, versionFilter});
                // When no version row matches, the parameter text and the controls are left as
                // they were.
                if (CollectionUtils.isNotEmpty(processList)) {
                    DynamicObject processDb = processList.get(0);
                    String params = processDb.getString("ysq_param_tag");
                    DynamicObject schInfo = getModel().getDataEntity();
                    if (StringUtils.isNotBlank(params)) {
                        schInfo.set("ysq_sch_param_tag", params);
                        getView().setVisible(true, YSQ_PARAM_SAVE);
                        getView().setVisible(true, YSQ_PARAM_FLEX);
                        getModel().getDataEntity(true);
                        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                        dynamicObjectCollection.add(schInfo);
                        getModel().updateEntryCache(dynamicObjectCollection);
                    } else {
                        schInfo.set("ysq_sch_param_tag", "");
                        getView().setVisible(false, YSQ_PARAM_SAVE);
                        getView().setVisible(false, YSQ_PARAM_FLEX);
                    }
                }
            } else {
                getModel().getDataEntity().set("ysq_sch_param_tag", "");
                getView().setVisible(false, YSQ_PARAM_SAVE);
                getView().setVisible(false, YSQ_PARAM_FLEX);
            }
        }
    }


    public String getVersion(String procCode) {
        // Returns the selected version unchanged unless it starts with "latest"; then the process
        // master's current version is returned, e.g. "latest" with master version "3" gives "3".
        // If no process row is found, "latest" itself is returned.
        String version = getModel().getValue("ysq_proc_ver").toString();
        if (version.startsWith("latest")) {
            // The notice stays for 10 * 1000, that is 10000 ms.
            getView().showSuccessNotification("如流程的最新版本有运行参数，请即时设置或修改", 10 * 1000);
            QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
            DynamicObjectCollection processList = QueryServiceHelper.query("ysq_rpa_process", YsqProcessConstant.selAllFileds(), new QFilter[]{codeFilter});
            if (processList.size() > 0) {
                version = ((DynamicObject) processList.get(0)).getString("ysq_proc_ver");
            }
        }
        return version;
    }


    private void updateVersionDropdownList(String procCode) {
        // The old process's version is cleared first so it can't stay selected against the new
        // list.
        getModel().setValue("ysq_proc_ver", null);
        ComboEdit comboEdit = (ComboEdit) getControl("ysq_proc_ver");
        List<ComboItem> data = new ArrayList<ComboItem>();

        // Builds the same list as initProcVer: "latest" first, then every stored version of the
        // process.
        ComboItem textItem = new ComboItem(new LocaleString("始终调度最新版本"), "latest");
        data.add(textItem);


        QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObjectCollection list = QueryServiceHelper.query("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{codeFilter, codeFilter});
        for (DynamicObject dynamicObject : list) {
            ComboItem oneProcItem = new ComboItem(new LocaleString(dynamicObject.get("ysq_proc_ver").toString()), dynamicObject.get("ysq_proc_ver").toString());
            data.add(oneProcItem);
        }
        comboEdit.setComboItems(data);
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Checks run in order: parameters still to be filled, then candidate robots, then whether
        // pending jobs need confirming; each failure cancels the click and stops.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.isBlank(key)) {
            return;
        }
        if (key.endsWith(KEY_YSQ_BTN_SAVE)) {
            DynamicObject dataObj = control.getModel().getDataEntity();
            String param = dataObj.getString("ysq_sch_param_tag");
            if (StringUtils.isNotBlank(param)) {
                // A true result from the helper is treated as parameters still needing values, per
                // the message shown.
                boolean b = ScheduleServiceHelper.checkSchParam(param);
                if (b) {
                    evt.setCancel(true);
                    getView().showErrorNotification("请点击“运行参数修改”，填写好运行参数后再保存调度。");
                    return;
                }
            }
            String robotSel = dataObj.getString("ysq_exec_robots_no_sel");
            String robotsSel = dataObj.getString("ysq_robots_sel");
            // When the robot-selection field is "2", a blank candidate list blocks the save.
            if (StringUtils.equals("2", robotSel)) {
                if (StringUtils.isBlank(robotsSel)) {
                    getView().showTipNotification("请选择候选机器人。");
                    evt.setCancel(true);
                    return;
                }
            }

            // The save is cancelled here and continued only from confirmCallBack, which saves and
            // cancels the pending jobs once the settings pass saveSchedule's checks.
            boolean b = checkProcessEdit(key, control);
            if (b) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_SCHDULE_DEIT_CHICK, this);
                getView().showConfirm("该调度已产生等待运行的任务，是否要取消原有任务，产生新的调度任务。", MessageBoxOptions.OKCancel, confirmCallBacks);
                evt.setCancel(true);
            }

        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 判断是否为调度编辑确认框的回调
        if (StringUtils.equals(KEY_SCHDULE_DEIT_CHICK, callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            DynamicObject dataEntity = getModel().getDataEntity();
            // Pending jobs are cancelled only after saveSchedule returns true, so a rejected save
            // leaves them waiting.
            if (saveSchedule(dataEntity)) {
                cancelJob(dataEntity);
            }
        }
    }

    private void cancelJob(DynamicObject dataEntity) {
        // Marks each pending job of this schedule as cancelled through JobStatusCache, passing the
        // job id, job number and this class's name; the job table is not written here.
        Long schId = dataEntity.getLong("id");
        QFilter schFilter = new QFilter("ysq_sch_fid", "=", schId);
        QFilter typeFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
        DynamicObjectCollection jobsData = QueryServiceHelper.query("ysq_rpa_job", "id,ysq_job_no", new QFilter[]{schFilter, typeFilter});
        for (DynamicObject job : jobsData) {
            Long jobId = job.getLong("id");
            String jobNo = job.getString("ysq_job_no");
            JobStatusCache.getInstance().chacheStatus(jobId, jobNo, RpaJobStatusEnums.CANCELLED.getCode(), this.getClass().getName());
        }

    }




    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The save button goes through saveSchedule, and its false result is dropped because every
        // failure already shows a notification; the parameter button opens the dialog.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.isBlank(key)) {
            return;
        }
        if (key.endsWith(KEY_YSQ_BTN_SAVE)) {
            DynamicObject dataEntity = control.getModel().getDataEntity();
            saveSchedule(dataEntity);
        } else if (key.endsWith(YSQ_PARAM_SAVE)) {
            openParam(evt);
        }
    }

    private void openParam(EventObject evt) {
        // Opens the dialog only for parameter text that parses as a non-empty JSON array; a parse
        // failure or an empty array ends with a tip instead.
        DynamicObject schInfo = getModel().getDataEntity();
        String param = schInfo.getString("ysq_sch_param_tag");
        if (StringUtils.isNotBlank(param)) {
            JSONArray jsonArray = null;
            try {
                jsonArray = JSONArray.parseArray(param);
            } catch (Exception e) {
                log.info("运行参数解析错误：" + e.getMessage());
                getView().showTipNotification("运行参数解析错误。");
                return;
            }
            if (jsonArray == null || jsonArray.size() <= 0) {
                getView().showTipNotification("该流程暂无运行参数。");
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(YSQ_RPA_SCH_PARAM);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> map = new HashMap<>();
            map.put("ysq_sch_param_tag", param);
            // The id is sent as text, built by string concatenation from the entity's id value.
            map.put("id", schInfo.get("id") + "");
            showParameter.setCustomParams(map);
            //设置弹出页面关闭的回调监听
            showParameter.setCloseCallBack(new CloseCallBack(this, YSQ_CLOSEBACK_PARAM));
            getView().showForm(showParameter);
        } else {
            getView().showTipNotification("该流程暂无运行参数。");
        }

    }

    /**
     * 运行参数存在文件参数的话需要文件转换处理，将自定义控件上传文件与附件面板上传文件进行映射转换
     */
    private String putParamFile(String param) {
        // For each parameter whose Type is "file" and whose Value is non-blank, Value is replaced
        // by the attachment-panel entry whose uid equals it. If several entries match, the last
        // one wins; if none match, Value becomes null.
        AttachmentPanel panel = (AttachmentPanel) this.getControl(YSQ_RPA_SCH_FILE);
        //获取当前的附件
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        JSONArray jsonArray = JSONArray.parseArray(param);

        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String type = jsonObject.get("Type").toString();
            if ("file".equals(type)) {
                Object valueObj = jsonObject.get("Value");
                if (valueObj != null) {
                    String value = valueObj.toString();
                    if (StringUtils.isNotBlank(value)) {
                        Map<String, Object> map = null;
                        for (Map<String, Object> file : attachmentData) {
                            String uid = file.get("uid").toString();
                            // Example: Value "abc" with panel uids "x" and "abc" sets Value to the
                            // "abc" entry's map.
                            if (value.equals(uid)) {
                                map = file;
                            }
                        }
                        jsonObject.put("Value", map);
                    }
                }
            }
        }
        // The whole array, with the entries changed in place, is serialized back to JSON text.
        String rt = JSONArray.toJSONString(jsonArray);
        return rt;
    }



    private boolean saveSchedule(DynamicObject dataObj) {
        IDataModel viewModel = getModel();
        // Every timing input is read from the view, not from the entity argument.
        String schModel = viewModel.getValue("ysq_schedule_mode").toString();
        String cronExpression = ViewDataValueUtils.getValStr(viewModel, "ysq_schedule_expre");
        String minSplit = ViewDataValueUtils.getValStr(viewModel, "ysq_min_split");
        String hourSplit = ViewDataValueUtils.getValStr(viewModel, "ysq_hour_split");
        String schTime = ViewDataValueUtils.getValHourMinStr(viewModel, "ysq_sch_time");
        String week = ViewDataValueUtils.getValStr(viewModel, "ysq_week");
        String monthSelMonth = ViewDataValueUtils.getValStr(viewModel, "ysq_month_selm");
        String monthSelDay = ViewDataValueUtils.getValStr(viewModel, "ysq_month_seld");
        // A null result means the mode's fields could not be turned into a command and time.
        String[] scheduleCommandArr = CronExpressionUtils.buildCommands(schModel, cronExpression, minSplit, hourSplit, schTime, week, monthSelMonth, monthSelDay);
        if (null == scheduleCommandArr) {
            getView().showTipNotification("调度时间设置格式错误，请重新设置。");
            return false;
        }
        // Index 1 of the result is the cron expression and index 2 its description, as
        // saveDbSchdule stores them.
        String[] schConfigArr = CronExpressionUtils.getCronExpression(schModel, scheduleCommandArr[0], scheduleCommandArr[1]);
        if (null == schConfigArr) {
            getView().showTipNotification("调度时间设置格式错误，请重新设置。");
            return false;
        }
        if (!TriggerTimeUtils.checkCronStr(schConfigArr[1])) {
            getView().showTipNotification("调度表达式解析错误，请重新设置。");
            return false;
        }
        // A blank user expression is replaced by the generated one; only the new-schedule branch
        // passes this variable to addTaskJob.
        if (StringUtils.isBlank(cronExpression)) {
            cronExpression = schConfigArr[1];
        }
        Date startDate = dataObj.getDate("ysq_start_time");
        Date endDate = dataObj.getDate("ysq_end_time");
        // Only when both dates are set is the start checked against the end; equal dates pass.
        if (startDate != null && endDate != null) {
            if (startDate.after(endDate)) {
                getView().showTipNotification("\"调度失效时间\"不得早于\"调度生效时间\"。");
                return false;
            }
        }
        String schName = dataObj.getString("ysq_sch_name");
        QFilter qFilter = new QFilter("ysq_sch_name", "=", schName);
        Object oid = dataObj.get("id");
        // A non-null, non-zero id means an existing schedule is being edited.
        if (oid != null && !new Long(0).equals(oid)) {
            Long lid = (Long) oid;
            String croeNew = schConfigArr[1];
            Date startTime = (Date) getModel().getValue("ysq_start_time");
            Date endTime = (Date) getModel().getValue("ysq_end_time");
            QFilter idFilter = new QFilter("id", "=", lid);
            QFilter startFilter = new QFilter("ysq_start_time", "=", startTime);
            QFilter endFilter = new QFilter("ysq_end_time", "=", endTime);
            QFilter cronFilter = new QFilter("ysq_schedule_expre", "=", croeNew);
            // All four filters must match the stored row for it to count as unchanged.
            QFilter[] qFilters = new QFilter[]{idFilter, startFilter, endFilter, cronFilter};
            // 判断生效时间、失效时间和cron表达式是否有修改，没修改就不需要重建调度任务
            boolean exists = QueryServiceHelper.exists("ysq_process_schedule", qFilters);
            // The schedule is reloaded to get the platform job and plan ids; a load that throws is
            // treated the same as a missing record.
            if (!exists) {
                DynamicObject schDynObj = null;
                try {
                    schDynObj = BusinessDataServiceHelper.loadSingle(lid, "ysq_process_schedule");
                } catch (Exception e) {
                    log.debug(e.getMessage());
                    schDynObj = null;
                }
                if (schDynObj == null) {
                    getView().showTipNotification("调度已不存在，请重新设置");
                    return false;
                }
                Long jobId = (Long) schDynObj.get("ysq_kd_jobid");
                Long palinId = (Long) schDynObj.get("ysq_kd_planid");
                // The old platform job and plan are deleted before new ones are added, and the new
                // ids are written onto the entity so the save keeps them.
                ScheduleUtils.delTaskJob(jobId.toString(), palinId.toString());
                String[] jobPlanIds = ScheduleUtils.addTaskJob(lid, startTime, endTime, croeNew, schName);
                dataObj.set("ysq_kd_jobid", Long.valueOf(jobPlanIds[0]));
                dataObj.set("ysq_kd_planid", Long.valueOf(jobPlanIds[1]));
            }
            //更新功能，修改调度信息
            saveDbSchdule(lid, dataObj, scheduleCommandArr, schConfigArr);
        } else {
            // Name uniqueness is checked only for new schedules; the edit branch skips it.
            boolean schNameCheck = QueryServiceHelper.exists("ysq_process_schedule", new QFilter[]{qFilter});
            if (schNameCheck == true) {
                getView().showTipNotification("调度名称已存在。");
                return false;
            }
            // The id is generated before the task job is created so the job refers to the same id
            // the record is saved under.
            long lid = ID.genLongId();
            Long schId = Long.valueOf(lid);
            Date startTime = (Date) getModel().getValue("ysq_start_time");
            Date endTime = (Date) getModel().getValue("ysq_end_time");
            String[] jobPlanIds = ScheduleUtils.addTaskJob(schId, startTime, endTime, cronExpression, schName);
            Long jobLong = Long.valueOf(jobPlanIds[0]);
            Long planLong = Long.valueOf(jobPlanIds[1]);
            dataObj.set("ysq_kd_jobid", jobLong);
            dataObj.set("ysq_kd_planid", planLong);
            saveDbSchdule(lid, dataObj, scheduleCommandArr, schConfigArr);
        }
        return true;
    }

    private void disposeParam(DynamicObject dataObj) {
        // Moves file parameters uploaded to temporary storage into permanent storage and attaches
        // them to the schedule, then base64-encodes the whole list; initSchParam performs the
        // matching decode.
        String param = dataObj.getString("ysq_sch_param_tag");
        if (StringUtils.isNotBlank(param)) {
            List<Map<String, Object>> dataList = JSONArray.parseObject(param, ArrayList.class);
            for (Map<String, Object> paramsVo : dataList) {
                if ("file".equals(paramsVo.get("Type")) && null != paramsVo.get("Value")) {
                    // Only values whose path contains "/temp" are moved; values already pointing
                    // elsewhere are kept as they are.
                    if (paramsVo.get("Value").toString().contains("/temp")) {
                        List<Map<String, Object>> files = new ArrayList<>();
                        String filePath = AttachmentServiceHelper.saveTempToFileService(paramsVo.get("Value").toString(), "ysq_rpamc", "ysq_process_schedule", dataObj.get("id"), paramsVo.get("FileExtName").toString());
                        Map<String, Object> filePathMap = new HashMap<>();
                        filePathMap.put("url", filePath);
                        filePathMap.put("name", paramsVo.get("FileExtName").toString());
                        // The attachment descriptor records a fixed size of 1000 and a freshly
                        // generated uid.
                        filePathMap.put("size", 1000);
                        filePathMap.put("uid", KdPageUtils.generateFileUID());
                        files.add(filePathMap);
                        paramsVo.put("Value", filePath);
                        // At most one earlier attachment under the parameter's Name is removed,
                        // namely the first one returned, before the new file is uploaded.
                        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_process_schedule", dataObj.get("id"), paramsVo.get("Name").toString());
                        if (attachments.size() > 0) {
                            AttachmentServiceHelper.remove("ysq_process_schedule", dataObj.get("id"), attachments.get(0).get("uid"));
                        }
                        AttachmentServiceHelper.upload("ysq_process_schedule", dataObj.get("id"), paramsVo.get("Name").toString(), files);
                    }
                }
            }
            // Every entry is re-serialized, including the ones whose Value was rewritten in place.
            param = JSON.toJSONString(dataList);
            String baseParam = IsearchFileUtils.paramsBase64(param);
            dataObj.set("ysq_sch_param_tag", baseParam);
        }
    }


    private void saveDbSchdule(Long lid, DynamicObject dataEntity, String[] scheduleCommandArr, String[] schConfigArr) {
        // A zero id is left unset on the entity.
        if (!new Long(0).equals(lid)) {
            dataEntity.set("id", lid);
        }
        String robotsNoSel = dataEntity.getString("ysq_exec_robots_no_sel");
        // "-deptall-" is stored as is and the candidate robot list is cleared.
        if ("-deptall-".equals(robotsNoSel)) {
            dataEntity.set("ysq_exec_robots_no_tag", robotsNoSel);
            dataEntity.set("ysq_robots_sel", null);
        } else {
            StringBuilder robots = new StringBuilder();
            String string = dataEntity.getString("ysq_robots_sel");
            // Each non-blank robot number is wrapped in dashes and joined with commas, and the
            // trailing comma is dropped; e.g. "A1,B2" becomes "-A1-,-B2-".
            String[] split = string.split(",");

            for (String robotNo : split) {
                if (StringUtils.isNotBlank(robotNo)) {
                    robots.append("-");
                    robots.append(robotNo);
                    robots.append("-");
                    robots.append(",");
                }
            }
            robots.deleteCharAt(robots.length() - 1);
            dataEntity.set("ysq_exec_robots_no_tag", robots.toString());
        }
        String proCode = dataEntity.getString("ysq_proc_code");
        // "latest" is resolved so the process-version link and name come from a concrete version
        // row.
        String proVer = this.getVersion(proCode);

        if (proCode != null && StringUtils.isNotBlank(proCode)) {
            QFilter properties = new QFilter("ysq_proc_code", "=", proCode);
            QFilter verFilter = new QFilter("ysq_proc_ver", "=", proVer);
            String field = "ysq_proc_ver,ysq_proc_name,ysq_proc_type";
            DynamicObject[] processVerList = BusinessDataServiceHelper.load("ysq_rpa_process_ver", field, new QFilter[]{properties, verFilter});

            if (processVerList != null && processVerList.length > 0) {
                DynamicObject dynamicObjects = processVerList[0];
                dataEntity.set("ysq_proc_fid", dynamicObjects.getLong("id"));
                String procName = dynamicObjects.getString("ysq_proc_name");
                dataEntity.set("ysq_proc_name", procName);
                dataEntity.set("ysq_sch_type", "common");
            }
        }
        // The command and time are stored so initTimeConfigs can restore the mode fields when the
        // form reopens.
        dataEntity.set("ysq_schedule_command", scheduleCommandArr[0]);
        dataEntity.set("ysq_schedule_time", scheduleCommandArr[1]);
        String exper = schConfigArr[1];
        dataEntity.set("ysq_schedule_expre", exper);
        dataEntity.set("ysq_sch_expre_desc", schConfigArr[2]);
        Date startTime = dataEntity.getDate("ysq_start_time");
        Date endTime = dataEntity.getDate("ysq_end_time");
        // A missing start time falls back to now only as the base for the next-run calculation;
        // the entity's start field itself is not set.
        if (null == startTime) {
            startTime = new Date();
        }
        if (null == endTime) {
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(new Date());
            endCalendar.add(Calendar.YEAR, 200);
            endTime = endCalendar.getTime();
        }
        Date nextExeTime = getNextExeTime(exper, startTime);
        dataEntity.set("ysq_next_exe_time", nextExeTime);
        // Runs after the id is set because the attachments are keyed by the schedule id.
        disposeParam(dataEntity);
        // The form's save operation is what persists every value set above.
        this.getView().invokeOperation("save");
    }




    /**
     * 修改流程的时候，如果有等待执行的任务，弹框提示。
     */
    private boolean checkProcessEdit(String key, Control control) {
        // Returns true only for a saved schedule whose process, version or robots differ from the
        // stored row and which still has pending jobs; an id of 0 (unsaved) returns false.
        DynamicObject data = control.getModel().getDataEntity();

        long schId = data.getLong("id");
        if (schId == 0) {
            return false;
        }
        QFilter idFilter = new QFilter("id", "=", data.getLong("id"));
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", data.getString("ysq_proc_code"));
        QFilter procVerFilter = new QFilter("ysq_proc_ver", "=", data.getString("ysq_proc_ver"));
        String robots = data.getString("ysq_robots_sel");
        // Blank robots are compared as a single space.
        if (StringUtils.isBlank(robots)) {
            robots = " ";
        }
        QFilter robotFilter = new QFilter("ysq_robots_sel", "=", robots);
        /*调度流程、版本、机器人都没有变化，说明不是编辑，可以不做待执行任务的处理 */
        boolean exists = QueryServiceHelper.exists("ysq_process_schedule", new QFilter[]{idFilter, procCodeFilter, procVerFilter, robotFilter});

        if (exists) {
            return false;
        }

        /*调度流程有变化，判断是否有待执行任务，有提示*/

        QFilter jobFilter = new QFilter("ysq_sch_fid", "=", data.getLong("id"));
        QFilter typeFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
        boolean jobExit = QueryServiceHelper.exists("ysq_rpa_job", new QFilter[]{jobFilter, typeFilter});
        if (jobExit) {
            return true;
        }

        return false;
    }

    /**
     * 从上次执行时间开始，计算下次执行时间
     */
    private Date getNextExeTime(String cron, Date lastDate) {
        // Asks for one fire time from lastDate onward; returns null when the expression yields
        // none.
        List<Date> nextTimes = TriggerTimeUtils.findNextTimes(cron, 1, lastDate);
        if (!nextTimes.isEmpty()) {
            return nextTimes.get(0);
        } else {
            return null;
        }

    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Field visibility is set per mode only in add and edit status; other statuses keep the
        // form's default layout.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(status.equals(OperationStatus.ADDNEW) || status.equals(OperationStatus.EDIT)){
            initSchModelSels();
        }
        //待执行流程处点击新增，回填流程信息
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A process code passed from the pending-process list is filled in, then robots, versions
        // and parameters are bound as for a manual change.
        String proCode = (String) formShowParameter.getCustomParam("proCode");
        if (StringUtils.isNotEmpty(proCode)) {
            getModel().setValue("ysq_proc_code",proCode);
            this.getView().updateView("ysq_proc_code");
            this.getView().updateView("ysq_schedule_mode");
            update(proCode);
            upDateParams(proCode);
        }
    }

    /**
     * 根据选择的月计算天的可选值, 根据不同的月份计算当月的日期
     */
    private void initDaySels() {
        // maxVal is an exclusive bound: 32 offers days 1 to 31, 29 offers 1 to 28, and 31 offers 1
        // to 30. February is checked first, so "2,4" offers 1 to 28.
        int maxVal = 32;
        String selMonthStr = getModel().getDataEntity().getString("ysq_month_selm");
        // A blank month selection leaves the day list unchanged; a non-numeric month makes
        // parseInt throw.
        if (StringUtils.isNotBlank(selMonthStr)) {
            String[] selMonthArr = selMonthStr.split(",");
            List<Integer> selMonthIntList = new ArrayList<>();
            for (String oneMonthStr : selMonthArr) {
                if (StringUtils.isNotBlank(oneMonthStr)) {
                    selMonthIntList.add(Integer.parseInt(oneMonthStr.trim()));
                }
            }
            //只要有2月，就不能超过29，按照两月的天数计算
            if (selMonthIntList.contains(2)) {
                maxVal = 29;
            } else if (selMonthIntList.contains(4)) {      //只要有4,6,9,11，天数封顶到30
                maxVal = 31;
            } else if (selMonthIntList.contains(6)) {
                maxVal = 31;
            } else if (selMonthIntList.contains(9)) {
                maxVal = 31;
            } else if (selMonthIntList.contains(11)) {
                maxVal = 31;
            }
            ComboEdit daySel = (ComboEdit) getControl("ysq_month_seld");
            List<ComboItem> dataList = new ArrayList<>();
            for (int i = 1; i < maxVal; i++) {
                String valStr = String.valueOf(i);
                dataList.add(new ComboItem(new LocaleString(valStr), valStr));
            }
            daySel.setComboItems(dataList);
        }
    }

    private void initSchModelSels() {
        // Every timing field is hidden first, then only the ones the mode uses are shown; TIME
        // mode matches no branch, so all of them stay hidden.
        String schModel = (String) getModel().getValue("ysq_schedule_mode");
        IFormView formView = this.getView();
        formView.setVisible(Boolean.FALSE, "ysq_schedule_expre", "ysq_min_split", "ysq_hour_split", "ysq_sch_time",
                "ysq_week", "ysq_month_selm", "ysq_month_seld");
        if (ScheduleModelEnums.CRON.getCode().equals(schModel)) {
            formView.setVisible(Boolean.TRUE, "ysq_schedule_expre");
        } else if (StringUtils.isBlank(schModel) || ScheduleModelEnums.MIN.getCode().equals(schModel)) {
            // A blank mode defaults to MIN.
            this.getModel().setValue("ysq_schedule_mode", ScheduleModelEnums.MIN.getCode());
            formView.setVisible(Boolean.TRUE, "ysq_min_split");
            Map<String, Object> map = KdPageUtils.updateControlCaption("每隔几分钟");
            this.getView().updateControlMetadata("ysq_min_split", map);
        } else if (ScheduleModelEnums.HOUR.getCode().equals(schModel)) {
            formView.setVisible(Boolean.TRUE, "ysq_min_split", "ysq_hour_split");
            // HOUR mode reuses the minute-split field relabelled as execution time, matching how
            // initTimeConfigs stores the minute within the hour there.
            Map<String, Object> map = KdPageUtils.updateControlCaption("执行时间");
            this.getView().updateControlMetadata("ysq_min_split", map);
        } else if (ScheduleModelEnums.DAY.getCode().equals(schModel)) {
            formView.setVisible(Boolean.TRUE, "ysq_sch_time");
        } else if (ScheduleModelEnums.WEEK.getCode().equals(schModel)) {
            formView.setVisible(Boolean.TRUE, "ysq_sch_time", "ysq_week");
        } else if (ScheduleModelEnums.MONTH.getCode().equals(schModel)) {
            formView.setVisible(Boolean.TRUE, "ysq_sch_time", "ysq_month_selm", "ysq_month_seld");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (YSQ_CLOSEBACK_PARAM.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            //params参数页面数据回显
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The dialog returns a list of maps; it is stored as plain JSON text, and
                // disposeParam encodes it on the next save.
                ArrayList<Map<String, Object>> maps = (ArrayList<Map<String, Object>>) returnData;
                String s = JSON.toJSONString(maps);
                getModel().setValue("ysq_sch_param_tag", s);
            }
        }
    }

    private String createFile(List<Map<String, Object>> attachmentData, DynamicObject attachObj) {
        // Copies a stored attachment into the temporary file cache with a lifetime argument of 2 *
        // 60 * 60 = 7200, builds an attachment-panel entry for the copy under a fresh uid, appends
        // it to attachmentData and returns that uid.
        Map<String, Object> attachMap = new HashMap<>();
        attachMap.put("description", attachObj.getString("description"));
        attachMap.put("type", attachObj.getString("type"));
        InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attachObj.getString("url"));
        String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachObj.getString("name"), new BufferedInputStream(inputStream), 2 * 60 * 60);
        attachMap.put("url", saveUrl);
        String uid = getUid();
        attachMap.put("uid", uid);
        attachMap.put("name", attachObj.getString("name"));
        attachMap.put("size", attachObj.get("size"));
        attachMap.put("fattachmentpanel", "attachmentpanel");
        attachMap.put("entityNum", this.getView().getEntityId());
        attachMap.put("billPkId", getModel().getValue("id") + "");
        attachMap.put("lastModified", new Date().getTime());
        attachMap.put("status", "success");
        attachMap.put("client", null);
        attachmentData.add(attachMap);
        return uid;
    }


    private String getUid() {
        // The uid is the prefix, the current time in milliseconds, a dash and a number from 1 to
        // 10.
        StringBuffer uid = new StringBuffer("ysq-params-upload-");
        uid.append(new Date().getTime());
        uid.append("-");
        // Math.random() lies in [0, 1), so 1 + r * 10 lies in [1, 11) and the cast gives 1 to 10;
        // e.g. r = 0.65 gives 7.5, which becomes 7.
        int index = (int) (1 + Math.random() * (10 - 1 + 1));
        uid.append(index);
        return uid.toString();
    }


}
