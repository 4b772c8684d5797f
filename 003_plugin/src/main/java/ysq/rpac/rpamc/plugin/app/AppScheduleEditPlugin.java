/*
 * Runs the form where a user creates or edits a run schedule for an RPA process version. It builds
 * one input per run parameter at runtime, fills the inputs with defaults or saved values, lets the
 * user pick a recurrence mode and robots, and on save writes a ysq_process_schedule record with a
 * platform job and plan. The form's custom parameters are the shared state: "id" marks an existing
 * schedule, and "ysq_rpa_process_ver" and "ysq_app_mine" carry the records whose ysq_param_tag
 * lists the parameters. Each non-file parameter becomes a property keyed currentUserId_paramName,
 * with excel parameters adding one sub-key per cell. These keys are registered in getEntityType,
 * given controls in onGetControl, filled in createNewData and read back in saveParams, while file
 * parameters use numbered attachment panels. Saving starts in beforeClick, which validates, packs
 * the inputs into JSON and either saves at once or, for an existing schedule, asks for
 * confirmation and finishes in confirmCallBack.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAppMineConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.constant.YsqScheduleConstant;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.enums.ScheduleModelEnums;
import ysq.rpac.rpamc.common.model.LicenseVO;
import ysq.rpac.rpamc.common.model.ParamsVo;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.ParamServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.ScheduleServiceHelper;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;
import ysq.rpac.rpamc.common.utils.CronExpressionUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.KdPageUtils;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.common.utils.ParamsUtils;
import ysq.rpac.rpamc.common.utils.ScheduleUtils;
import ysq.rpac.rpamc.common.utils.StringUtil;
import ysq.rpac.rpamc.common.utils.TriggerTimeUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;
import ysq.rpac.rpamc.common.utils.ViewDataValueUtils;

/**
 * Every generated field key depends on the current user's id, so the registration,
 * control-creation, default-filling and saving methods below must build keys the same way or
 * values will not line up.
 */
public class AppScheduleEditPlugin extends AbstractFormPlugin {
    private final Log log = LogFactory.getLog(this.getClass());
    /**
     * bindAgent compares the client-robot license count against this value: exactly one such
     * license with no other robot licenses hides the robot selection panel.
     */
    private static final int LIS_COUNT_1 = 1;
    /**
     * Container holding the candidate-robot selection, hidden by bindAgent in the
     * single-client-license case.
     */
    private static final String YSQ_FLEXPANELAP2 = "ysq_flexpanelap2";
    /**
     * Save button key; beforeClick matches any control key that ends with this text, not only an
     * exact match.
     */
    public static final String KEY_YSQ_BTN_SAVE = "ysq_btn_save";
    public static final String YSQ_PARAM_SAVE = "ysq_param_save";
    public static final String YSQ_RPA_SCH_PARAM = "ysq_rpa_sch_param";
    public static final String YSQ_CLOSEBACK_PARAM = "ysq_closeback_param";
    public static final String YSQ_RPA_SCH_FILE = "ysq_attachmentpanelap";
    /**
     * Callback id passed to the confirm dialog so confirmCallBack can tell its own dialog's result
     * apart from other message boxes.
     */
    public static final String KEY_SCH_EDIT_CHECK = "key_sch_edit_check";
    public static final String YSQ_PARAM_FLEX = "ysq_param_flex1";
    public static final String KEY_PARAMS_TABLES = "ysq_params_table";
    private static final String YSQ_HYPER_APP = "ysq_hyper_app";
    private static final String YSQ_LABEL_APP_NAME = "ysq_label_app_name";

    /**
     * Key of the container that receives the generated parameter fields, both at metadata load
     * time and again in beforeBindData.
     */
    public static final String YSQ_PARAMS = "ysq_params";
    private static final String YSQ_LABEL_CURRENT_VERSION = "ysq_label_current_version";
    /**
     * Prefix for the numbered attachment panels; the file parameter's order among file parameters
     * (starting at 1) is appended, e.g. the second file parameter uses this prefix plus 2.
     */
    private static final String YSQ_ATTACHMENTPANELAP = "ysq_attachmentpanelap";
    /**
     * Like the other numbered prefixes below, the same index as the attachment panel is appended
     * so label, panel, required marker and template link of one file parameter stay in step.
     */
    private static final String YSQ_LABELAP = "ysq_labelap";
    private static final String YSQ_REQUIRED = "ysq_required";
    private static final String YSQ_HYPERLINKAP = "ysq_hyperlinkap";
    /**
     * Property that carries the schedule id chosen in beforeClick, so the saved record and the
     * uploaded files share that id.
     */
    private static final String YSQ_FID = "ysq_fid";

    private static final String TAMP_ATT_CACHE = "TampAttCache";

    /**
     * 根据rpa_process_ver的参数配置信息,动态创建字段
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Runs before the form is rendered; the list of parameters decided here fixes which
        // generated fields appear. Saved schedule parameters, when an id is given, replace the
        // process-version parameters.
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        List<ParamsVo> paramsVos = new ArrayList<>();
        Map<String, Object> initData = formShowParameter.getCustomParams();
        if (initData != null) {
            Object proVer = initData.get("ysq_rpa_process_ver");
            if (proVer != null) {
                // The version value can arrive either as a DynamicObject (as set further down when
                // editing) or as a JSONObject from the caller, so both shapes are read for
                // ysq_param_tag.
                Object paramObj = proVer instanceof DynamicObject ? ((DynamicObject) proVer).get("ysq_param_tag") : ((JSONObject) proVer).get("ysq_param_tag");
                if(paramObj != null) {
                    String param = paramObj.toString();
                    paramsVos = IsearchFileUtils.analysisParam(param);
                }
            }
            // When editing, the stored schedule parameters are base64-encoded and are decoded
            // before parsing; they override the version parameters read above, so saved values and
            // order win.
            Long schIdParam = (Long) formShowParameter.getCustomParam("id");
            if (schIdParam != null) {
                QFilter qFilter = new QFilter("id", "=", schIdParam);
                DynamicObject schedule = QueryServiceHelper.queryOne("ysq_process_schedule", YsqScheduleConstant.selAllFileds(), new QFilter[]{qFilter});
                String paramObj = schedule.getString("ysq_sch_param_tag");
                if (paramObj != null) {
                    String param = IsearchFileUtils.base64ToParams(paramObj);
                    paramsVos = IsearchFileUtils.analysisParam(param);
                }
                //查询流程版本及应用信息
                QFilter procCodeFilter = new QFilter("ysq_proc_code", "=",schedule.getString("ysq_proc_code"));
                DynamicObject proVerObj = QueryServiceHelper.queryOne("ysq_rpa_process_ver",YsqProcessVerConstant.selAllFileds(),new QFilter[]{procCodeFilter});
                formShowParameter.setCustomParam("ysq_rpa_process_ver",proVerObj);
                DynamicObject appmine = QueryServiceHelper.queryOne("ysq_app_mine",YsqAppMineConstant.selAllFileds(),new QFilter[]{procCodeFilter});
                formShowParameter.setCustomParam("ysq_app_mine",appmine);
            }
        }
        if (CollectionUtils.isNotEmpty(paramsVos)) {
            //根据参数展示位置对参数进行重新排序
            paramsVos.sort((o1, o2) -> {
                String item1= o1.getItemPos();
                String item2 = o2.getItemPos();
                if (StringUtil.isStrToNum(item1) && !StringUtil.isStrToNum(item2)){
                    return -1;
                } else if (!StringUtil.isStrToNum(item1) && !StringUtil.isStrToNum(item2)){
                    return 0;
                } else if (StringUtil.isStrToNum(item1) && StringUtil.isStrToNum(item2)) {
                    int num1 = Integer.parseInt(item1);
                    int num2 = Integer.parseInt(item2);
                    // Subtraction of the two parsed ints gives the ascending order; positions are
                    // parsed with Integer.parseInt, so only values that fit in an int are expected
                    // here.
                    return num1 - num2;
                } else {
                    return 1;
                }
            });
        }
        createFieldByParam(e, paramsVos);
    }

    private void createFieldByParam(LoadCustomControlMetasArgs e, List<ParamsVo> paramsVos) {
        // 创建参数动态面板
        FlexPanelAp headAp = ParamsUtils.createDynamicPanel(paramsVos,YSQ_PARAMS);
        // Only the "items" of the generated panel are sent, under the id of the existing
        // container, so the new fields are placed inside that container rather than as a new
        // panel.
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", YSQ_PARAMS);
        mapHead.put("items", headAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * Dynamic parameter properties are registered on a clone of the original entity type, so each
     * opened form gets its own extended type. A failed clone is rethrown as a KDException and the
     * form does not open.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * 根据调度或流程版本的参数初始化动态字段数据
     */
    public void createNewData(BizDataEventArgs e) {
        // With an id, defaults come from the decoded stored schedule parameters; without one, from
        // the raw version parameter tag. The data entity is replaced only when parameters exist,
        // otherwise the platform's default entity is kept.
        Long schIdParam = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        if (schIdParam != null) {
            QFilter qFilter = new QFilter("id", "=", schIdParam);
            DynamicObject schedule = QueryServiceHelper.queryOne("ysq_process_schedule", YsqScheduleConstant.selAllFileds(), new QFilter[]{qFilter});
            String paramObj = schedule.getString("ysq_sch_param_tag");
            if (paramObj != null) {
                DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
                initParamsData(dataEntity, IsearchFileUtils.analysisParam(IsearchFileUtils.base64ToParams(paramObj)));
                e.setDataEntity(dataEntity);
            }
        } else {
            // This path needs the version custom parameter to be a JSONObject; it is not
            // null-checked before use.
            JSONObject procVerObj = (JSONObject) this.getView().getFormShowParameter().getCustomParam("ysq_rpa_process_ver");
            String procParam = procVerObj.getString("ysq_param_tag");
            if (StringUtils.isNotBlank(procParam)) {
                DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
                initParamsData(dataEntity, IsearchFileUtils.analysisParam(procParam));
                e.setDataEntity(dataEntity);
            }
        }
    }

    /**
     * Called by the platform for each control key it cannot resolve; this supplies edit controls
     * for the generated keys. Checkbox parameters get a FieldEdit, select parameters a ComboEdit,
     * and the rest TextEdits. File parameters get nothing because they use the fixed attachment
     * panels.
     */
    public void onGetControl(OnGetControlArgs e) {
        List<ParamsVo> fromParamsVos = null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> initData = formShowParameter.getCustomParams();
        if (initData != null) {
            // The custom parameter is turned into a string and re-parsed as JSON before
            // ysq_param_tag is read, instead of being cast.
            JSONObject proVer = JSONObject.parseObject(initData.get("ysq_rpa_process_ver").toString());
            Object paramObj = proVer.get("ysq_param_tag");
            if (paramObj != null) {
                String param = paramObj.toString();
                fromParamsVos = IsearchFileUtils.analysisParam(param);
            }
            long currentUserId = UserServiceHelper.getCurrentUserId();
            if (CollectionUtils.isNotEmpty(fromParamsVos)) {
                for (ParamsVo paramsVo : fromParamsVos) {
                    String paramsName = paramsVo.getParamsName();
                    // Example: user id 1001 and parameter "path" give the key "1001_path"; this
                    // must match the key registered in registDynamicProps.
                    String fieldKey = currentUserId + "_" + paramsName;
                    String paramsType = paramsVo.getParamsType();
                    // Excel parameters hold a JSON object in their default value whose keys are
                    // cell names; each cell gets its own text field. Example: default {"A1":"x"}
                    // on "1001_data" yields the field key "1001_data_A1".
                    if ("excel_cell".equals(paramsType) || "excel_range".equals(paramsType)) {
                        String paramsDefValue = paramsVo.getParamsDefValue();
                        Map<String, String> map = JSONObject.parseObject(paramsDefValue, Map.class);
                        Set<Map.Entry<String, String>> entries = map.entrySet();
                        for (Map.Entry<String, String> entry : entries) {
                            String key = entry.getKey();
                            key = fieldKey + "_" + key;
                            String textKey = e.getKey();
                            // Sub-keys are compared ignoring case, while the plain parameter key
                            // below must match exactly.
                            if (textKey.equalsIgnoreCase(key)) {
                                TextEdit textEdit = new TextEdit();
                                textEdit.setKey(key);
                                textEdit.setView(this.getView());
                                e.setControl(textEdit);
                            }
                        }
                    }

                    // For excel parameters the plain key itself is not registered as a property,
                    // so in practice the matches above are the ones that apply to them.
                    if (e.getKey().equals(fieldKey) && !"file".equals(paramsType)) {
                        if ("checkbox".equals(paramsType)) {
                            FieldEdit fieldEdit = new FieldEdit();
                            fieldEdit.setKey(fieldKey);
                            fieldEdit.setView(this.getView());
                            e.setControl(fieldEdit);
                        } else if ("select".equals(paramsType)){
                            ComboEdit comboEdit = new ComboEdit();
                            comboEdit.setKey(fieldKey);
                            comboEdit.setView(this.getView());
                            e.setControl(comboEdit);
                        } else {
                            TextEdit textEdit = new TextEdit();
                            textEdit.setKey(fieldKey);
                            textEdit.setView(this.getView());
                            e.setControl(textEdit);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the form before display: fixed defaults first, then process-version data, then any
     * saved schedule values, which overwrite the defaults because they are set later. The
     * generated parameter controls are attached last, and the timing fields are unpacked from the
     * stored command.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONObject procVer = (JSONObject)formShowParameter.getCustomParam("ysq_rpa_process_ver");
        JSONObject appMine = (JSONObject)formShowParameter.getCustomParam("ysq_app_mine");
        Long fId = (Long)formShowParameter.getCustomParam("id");
        String paramObj = null;
        //执行机器人范围默认为-default-
        getModel().setValue("ysq_exec_robots_no_sel","-default-");
        this.getView().updateView("ysq_exec_robots_no_sel");
        //流程分钟间隔默认为1分钟
        getModel().setValue("ysq_min_split",1);
        this.getView().updateView("ysq_min_split");
        if (procVer != null) {
            String procCode = procVer.getString("ysq_proc_code");
            String procName = procVer.getString("ysq_proc_name");
            // Proposes a unique schedule name; for an existing schedule it is overwritten later by
            // the stored name.
            this.setSchName(procName);
            long org = procVer.getLong("org");
            String procParam = procVer.getString("ysq_param_tag");
            String version = procVer.getString("ysq_proc_ver");
            // A version without parameters hides the parameter area; with parameters, the raw tag
            // becomes the source for the runtime controls unless a saved schedule replaces it
            // below.
            if (StringUtils.isBlank(procParam)) {
                this.getView().setVisible(false, new String[]{"ysq_param_flex1"});
            } else {
                paramObj =  procParam;
            }
            Label label = (Label)this.getView().getControl(YSQ_LABEL_APP_NAME);
            label.setText(procName);
            // 添加应用说明提示
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(appMine.getString("ysq_app_explain")));
            // The #{0} placeholder is filled from the link data built below; only the entry with
            // index 0 is supplied.
            tips.setContent(new LocaleString("更多信息请查看#{0}。"));
            tips.setType("text");
            // 是否需要超链接
            tips.setLink(true);
            List<Map<String, Object>> linkList = new ArrayList<>();
            Map<String, Object> tmMap = new HashMap<>(3);
            String appUseHelper = appMine.getString("ysq_app_use_help_tag");
            // 将json字符串转换为jsonObject对象
            JSONObject jsonObject = JSON.parseObject(appUseHelper);
            // 获取 appMore 部分的 JSONArray 对象
            JSONArray appMore = jsonObject.getJSONArray("appMore");
            for (int i = 0; i < appMore.size(); i++) {
                JSONObject appMoreJSONObject = appMore.getJSONObject(i);
                if(YSQ_HYPER_APP.equals(appMoreJSONObject.getString("id"))){
                    tmMap.put("index",0);
                    tmMap.put("name",appMoreJSONObject.getString("name"));
                    tmMap.put("code",appMoreJSONObject.getString("href"));
                    linkList.add(tmMap);
                }
            }
            tips.setLinkData(linkList);
            label.addTips(tips);
            // The raw version parameter tag is stored in the model; saveParams later rewrites this
            // field with the user's values.
            model.setValue("ysq_sch_param_tag",procParam);
            List<ParamsVo> paramsVos = IsearchFileUtils.analysisParam(procParam);
            // File parameters are numbered in list order starting at 1 to pick their label, panel,
            // required marker and template link. Example: parameters [text, file, file] show slots
            // 1 and 2, and the loop below hides slots 3 to 5.
            int i = 0;
            if(paramsVos.size()>0){
                for (ParamsVo paramsVo : paramsVos){
                    if("file".equals(paramsVo.getParamsType())){
                        i = i + 1;
                        String labelId = YSQ_LABELAP + i;
                        String attId = YSQ_ATTACHMENTPANELAP + i;
                        String requiredId = YSQ_REQUIRED + i;
                        String linkId = YSQ_HYPERLINKAP + i;
                        this.getView().setVisible(true,new String[]{labelId});
                        Label labelAtt = (Label) this.getView().getControl(labelId);
                        // Label shows the description, falling back to the parameter name when the
                        // description is empty.
                        labelAtt.setText(StringUtils.isNoneEmpty(paramsVo.getParamsDesc())?paramsVo.getParamsDesc():paramsVo.getParamsName());
                        this.getView().setVisible(true,new String[]{attId});
                        // A required flag of "0" means optional, so the required marker is hidden;
                        // any other value leaves it shown.
                        if("0".equals(paramsVo.getParamsRequired())){
                            this.getView().setVisible(false,new String[]{requiredId});
                        }
                        long appId = appMine.getLong("id");
                        Hyperlink hyperlink = (Hyperlink) this.getView().getControl(linkId);
                        // Template files are stored as attachments of the app record under the
                        // parameter name; the first one's URL feeds the download link, and with
                        // none the link is hidden.
                        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_app_mine", appId, paramsVo.getParamsName());
                        if(attachments.size()>0){
                            hyperlink.setUrl(attachments.get(0).get("url").toString());
                        }else {
                            this.getView().setVisible(false,new String[]{linkId});
                        }
                    }
                }
            }
            // Hides every unused slot after the last file parameter, up to slot 5; with five or
            // more file parameters the loop body does not run.
            for (int j = i+1;j<=5;j++){
                String labelId = YSQ_LABELAP + j;
                String attId = YSQ_ATTACHMENTPANELAP + j;
                String requiredId = YSQ_REQUIRED + j;
                String linkId = YSQ_HYPERLINKAP + j;
                this.getView().setVisible(false,new String[]{labelId});
                this.getView().setVisible(false,new String[]{attId});
                this.getView().setVisible(false,new String[]{requiredId});
                this.getView().setVisible(false,new String[]{linkId});
            }

            model.setValue("ysq_proc_code", procCode);
            Label labelver = (Label) this.getView().getControl(YSQ_LABEL_CURRENT_VERSION);
            labelver.setText("当前版本:"+version);
            List<Long> orgIds = new ArrayList<Long>();
            // Agent choices are limited to the current user's department and all of its
            // subordinate organizations, with the department itself included.
            orgIds.add(UserUtils.getDptId()); //默认为当前用户所在部门
            List<Long> childIds = OrgUnitServiceHelper.getAllSubordinateOrgs("15",orgIds,true);
            bindAgent(childIds);
        }

        // Existing schedule: stored values replace the defaults set above, and the stored
        // parameter tag is decoded from base64 before going into the model.
        if (null != fId) {
            QFilter qFilter = new QFilter("id", "=", fId);
            DynamicObject schedule = QueryServiceHelper.queryOne("ysq_process_schedule", YsqScheduleConstant.selAllFileds(), new QFilter[]{qFilter});

            String schMode = schedule.getString("ysq_schedule_mode");
            String schCommand = schedule.getString("ysq_schedule_command");
            String schTime = schedule.getString("ysq_schedule_time");
            String param = schedule.getString("ysq_sch_param_tag");
            getModel().setValue("ysq_sch_name", schedule.getString("ysq_sch_name"));
            getModel().setValue("ysq_sch_param_tag", IsearchFileUtils.base64ToParams(param));
            getModel().setValue("ysq_exec_robots_no_sel", schedule.getString("ysq_exec_robots_no_sel"));
            getModel().setValue("ysq_robots_sel", schedule.getString("ysq_robots_sel"));
            getModel().setValue("ysq_schedule_mode", schMode);
            getModel().setValue("ysq_schedule_expre", schedule.getString("ysq_schedule_expre"));
            getModel().setValue("ysq_start_time", schedule.getString("ysq_start_time"));
            getModel().setValue("ysq_end_time", schedule.getString("ysq_end_time"));
            //设置同时运行的作业数（同时运行的机器人数）
            getModel().setValue("ysq_sch_job_nums",schedule.getInt("ysq_sch_job_nums")==0?1:schedule.getInt("ysq_sch_job_nums"));
            //失败重试次数
            getModel().setValue("ysq_fail_try_times",schedule.getInt("ysq_fail_try_times"));
            //任务自动终止时间
            getModel().setValue("ysq_auto_stop_time",schedule.getInt("ysq_auto_stop_time"));

            getModel().setValue("ysq_schedule_command", schCommand);
            getModel().setValue("ysq_schedule_time", schTime);

            // The stored encoded tag replaces the version tag as the source of the runtime
            // parameter controls.
            paramObj = schedule.getString("ysq_sch_param_tag");
        }
        if (paramObj != null) {
            // The parameter panel is built again at runtime and its controls are moved into the
            // existing container. Indexing them afterwards lets getControl and the view find the
            // new keys.
            FlexPanelAp dynamicPanel = ParamsUtils.createDynamicPanel(IsearchFileUtils.analysisParam(IsearchFileUtils.base64ToParams(paramObj)),YSQ_PARAMS);
            Container myFldPanel = (Container)this.getView().getControl(YSQ_PARAMS);
            myFldPanel.getItems().addAll(((Container)dynamicPanel.buildRuntimeControl()).getItems());
            this.getView().createControlIndex(myFldPanel.getItems());
        }
        // Runs after the saved schedule values are in the model, so the stored command and time
        // can be spread back into the mode-specific fields.
        DynamicObject data = this.getModel().getDataEntity();
        this.initTimeConfigs(data);
    }

    /**
     * Shows a saved schedule's files: each file parameter's attachments are stored against the
     * schedule id under the parameter name and are bound into the panel with the same file index.
     * Parameters with a null default value are skipped.
     */
    private void setFile(List<ParamsVo> paramsVos) {
        int fileIndex = 0;
        for (ParamsVo paramsVo : paramsVos) {
            if ("file".equals(paramsVo.getParamsType())) {
                fileIndex++;
                AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(YSQ_RPA_SCH_FILE + fileIndex);
                Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
                if (null != paramsVo.getParamsDefValue()) {
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_process_schedule", id, paramsVo.getParamsName());
                    if (attachments.size() > 0) {
                        attachmentPanel.bindData(attachments);
                        attachmentPanel.upload(attachments);
                    }
                }

            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Mode-dependent field visibility is set only when the form is opened for adding or
        // editing.
        if (status.equals(OperationStatus.ADDNEW) || status.equals(OperationStatus.EDIT)) {
            this.initSchModelSels();
        }
        Long fId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        if (null != fId) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            JSONObject procVer = (JSONObject) formShowParameter.getCustomParam("ysq_rpa_process_ver");
            // Saved attachments are shown only for an existing schedule; the file parameters are
            // read from the version's tag, decoded with base64ToParams.
            String procParam = procVer.getString("ysq_param_tag");
            if(procParam != null){
                setFile(IsearchFileUtils.analysisParam(IsearchFileUtils.base64ToParams(procParam)));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering the click listener is what makes beforeClick and click receive the save
        // button's events.
        super.registerListener(e);
        Button button = (Button) this.getView().getControl(KEY_YSQ_BTN_SAVE);
        button.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Save path order: license check, robot selection check, pack parameters, check required
        // values, move uploaded files, then save directly or ask for confirmation. Any failed step
        // cancels the click and stops.
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (StringUtils.isBlank(key)) {
            return;
        }
        if (key.endsWith(KEY_YSQ_BTN_SAVE)) {
            LicenseVO licenseVO = LicenseUtils.licenseNums();
            // The sum of client-robot and robot licenses must be nonzero; with no robot license
            // the save is cancelled with an error.
            int i = licenseVO.getCsRobot() + licenseVO.getRobots();
            if (i == 0) {
                this.getView().showErrorNotification("无机器人许可，请先购买机器人许可并安装程序后使用。");
                evt.setCancel(true);
                return;
            }
            DynamicObject dataObj = control.getModel().getDataEntity();
            String robotSel = dataObj.getString("ysq_exec_robots_no_sel");
            String robotsSel = dataObj.getString("ysq_robots_sel");
            // When the robot range value is "2", at least one candidate robot must be chosen.
            if (StringUtils.equals("2",robotSel) && StringUtils.isBlank(robotsSel)){
                this.getView().showTipNotification("请选择候选机器人。");
                evt.setCancel(true);
                return;
            }
            //保存调度参数
            this.saveParams();
            //判断必填参数
            String param = getModel().getDataEntity().getString("ysq_sch_param_tag");
            if(StringUtils.isNotBlank(param)){
                //必填运行参数校验
                if(ScheduleServiceHelper.checkSchParam(param)){
                    evt.setCancel(true);
                    this.getView().showErrorNotification("请填写好必填运行参数后再保存。");
                    return;
                }
            }
            Long schIdParam = (Long) this.getView().getFormShowParameter().getCustomParam("id");
            // A new id is generated up front so uploaded files can be filed under it and the new
            // schedule record reuses it; an existing schedule keeps its id.
            long fid = ID.genLongId();
            if (null != schIdParam) {
                fid = schIdParam;
            }
            DynamicObject dataEntity = control.getModel().getDataEntity();
            dataEntity.set(YSQ_FID, fid);
            String schParam = null;
            try {
                //处理运行参数中上传的文件
                schParam = ParamServiceHelper.getSchParamFile(param,fid);
            } catch (Exception exception) {
                log.info("临时文件链接过期。");
                evt.setCancel(true);
                this.getView().showErrorNotification("运行参数中上传的文件已过期，请重新上传。");
                return;
            }
            getModel().setValue("ysq_sch_param_tag",schParam);
            //根据params中关键信息产生作业调度
            if (checkSchEdit()) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_SCH_EDIT_CHECK, this);
                // 显示确认对话框
                this.getView().showConfirm("该调度已产生等待运行的任务，是否要取消原有任务，产生新的调度任务。", MessageBoxOptions.OKCancel, confirmCallBacks);
                // 阻止事件默认行为
                evt.setCancel(true);
            } else {
                DynamicObject dataEntity1 = control.getModel().getDataEntity();
                boolean save = this.saveSchedule(dataEntity1);
                if (save) {
                    // After a successful save, the robot status check for the user's department is
                    // returned to the parent form before this form closes.
                    boolean agentCheckRS = AgentServiceHelper.checkRobotStatus(UserUtils.getDptId());
                    this.getView().returnDataToParent(agentCheckRS);
                    this.getView().close();
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (StringUtils.isBlank(key)) {
            return;
        }
        if (key.endsWith(KEY_YSQ_BTN_SAVE)) {

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long schIdParam = (Long) formShowParameter.getCustomParam("id");
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Acts only on this form's own dialog and only when the result is Yes; any other answer
        // leaves the form open with nothing saved.
        if (StringUtils.equals(KEY_SCH_EDIT_CHECK, callBackId) &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            //确认后保存调度，保存成功再取消原有等待运行的任务
            boolean save = this.saveSchedule(dataEntity);
            if (save) {
                this.cancelJob(schIdParam);
                this.getView().returnDataToParent(true);
                this.getView().close();
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        super.propertyChanged(changeArgs);
        String fieldKey = changeArgs.getProperty().getName();
        // Changing the mode re-runs field visibility; changing the months rebuilds the day list so
        // it fits the chosen months.
        if ("ysq_schedule_mode".equals(fieldKey)) {
            this.initSchModelSels();
        } else if ("ysq_month_selm".equals(fieldKey)) {
            this.initDaySels();
        }
    }

    private void initSchModelSels() {
        String schModel = (String) getModel().getValue("ysq_schedule_mode");
        IFormView formView = this.getView();
        // All mode-specific fields are hidden first so only the fields of the chosen mode end up
        // visible. The time mode matches none of the inner branches, so with it all of these
        // fields stay hidden.
        formView.setVisible(Boolean.FALSE, new String[]{"ysq_schedule_expre", "ysq_min_split", "ysq_hour_split", "ysq_sch_time", "ysq_week", "ysq_month_selm", "ysq_month_seld"});
        if (ScheduleModelEnums.CRON.getCode().equals(schModel)) {
            formView.setVisible(Boolean.TRUE, new String[]{"ysq_schedule_expre"});
        } else if (!kd.bos.dataentity.utils.StringUtils.isBlank(schModel) && !ScheduleModelEnums.MIN.getCode().equals(schModel)) {
            if (ScheduleModelEnums.HOUR.getCode().equals(schModel)) {
                // In hour mode the minute field holds the minute within the hour, not an interval,
                // so its caption is changed accordingly.
                formView.setVisible(Boolean.TRUE, new String[]{"ysq_min_split", "ysq_hour_split"});
                Map<String, Object> map = KdPageUtils.updateControlCaption("执行时间");
                getView().updateControlMetadata("ysq_min_split", map);
            } else if (ScheduleModelEnums.DAY.getCode().equals(schModel)) {
                formView.setVisible(Boolean.TRUE, new String[]{"ysq_sch_time"});
            } else if (ScheduleModelEnums.WEEK.getCode().equals(schModel)) {
                formView.setVisible(Boolean.TRUE, new String[]{"ysq_sch_time", "ysq_week"});
            } else if (ScheduleModelEnums.MONTH.getCode().equals(schModel)) {
                formView.setVisible(Boolean.TRUE, new String[]{"ysq_sch_time", "ysq_month_selm", "ysq_month_seld"});
            }
        } else {
            // A blank mode is forced to minute mode, and minute mode shows only the interval
            // field, with its caption set back to the interval wording.
            this.getModel().setValue("ysq_schedule_mode", ScheduleModelEnums.MIN.getCode());
            formView.setVisible(Boolean.TRUE, new String[]{"ysq_min_split"});
            this.getView().updateView("ysq_schedule_mode");
            Map<String, Object> map = KdPageUtils.updateControlCaption("每隔几分钟");
            getView().updateControlMetadata("ysq_min_split", map);
        }
    }

    private void initDaySels() {
        // Day options run from 1 to maxVal - 1. Example: months "1,2" include February, so maxVal
        // is 29 and days 1 to 28 are offered; months "4" give 1 to 30; months "1,3" keep 32 and
        // give 1 to 31. February is checked first, so it wins over a 30-day month.
        int maxVal = 32;
        String selMonthStr = this.getModel().getDataEntity().getString("ysq_month_selm");
        if (StringUtils.isNotBlank(selMonthStr)) {
            String[] selMonthArr = selMonthStr.split(",");
            List<Integer> selMonthIntList = new ArrayList();
            for (String oneMonthStr : selMonthArr) {
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(oneMonthStr)) {
                    // Each non-blank entry is trimmed and parsed as an int; a non-numeric entry
                    // throws NumberFormatException.
                    selMonthIntList.add(Integer.parseInt(oneMonthStr.trim()));
                }
            }
            if (selMonthIntList.contains(2)) {
                maxVal = 29;
            } else if (selMonthIntList.contains(4)) {
                maxVal = 31;
            } else if (selMonthIntList.contains(6)) {
                maxVal = 31;
            } else if (selMonthIntList.contains(9)) {
                maxVal = 31;
            } else if (selMonthIntList.contains(11)) {
                maxVal = 31;
            }

            ComboEdit daySel = (ComboEdit) this.getControl("ysq_month_seld");
            List<ComboItem> dataList = new ArrayList();

            for (int i = 1; i < maxVal; ++i) {
                String valStr = String.valueOf(i);
                dataList.add(new ComboItem(new LocaleString(valStr), valStr));
            }

            // With no month selected, this is not reached and the day combo keeps its previous
            // items.
            daySel.setComboItems(dataList);
        }

    }

    /**
     * Reverses what saving does: the stored command and time strings are split back into the
     * mode's input fields. When nothing was stored, values built from the current field values are
     * used instead.
     */
    private void initTimeConfigs(DynamicObject data) {
        IDataModel dataModel = this.getModel();
        String schModel = data.getString("ysq_schedule_mode");
        // The stored time and command are compared with "" directly, so they are expected to be
        // non-null, being empty when unset.
        String schTime = data.getString("ysq_schedule_time").equals("") ? ViewDataValueUtils.getValHourMinStr(dataModel, "ysq_sch_time") : data.getString("ysq_schedule_time");
        String cronExpression = ViewDataValueUtils.getValStr(dataModel, "ysq_schedule_expre");
        String minSplit = ViewDataValueUtils.getValStr(dataModel, "ysq_min_split");
        String hourSplit = ViewDataValueUtils.getValStr(dataModel, "ysq_hour_split");
        String week = ViewDataValueUtils.getValStr(dataModel, "ysq_week");
        String monthSelMonth = ViewDataValueUtils.getValStr(dataModel, "ysq_month_selm");
        String monthSelDay = ViewDataValueUtils.getValStr(dataModel, "ysq_month_seld");
        String[] scheduleCommandArr = CronExpressionUtils.buildCommands(schModel, cronExpression, minSplit, hourSplit, schTime, week, monthSelMonth, monthSelDay);
        // A failed build falls back to a command of "0", so the minute or hour interval parses as
        // 0 rather than failing.
        if (null == scheduleCommandArr) {
            scheduleCommandArr = new String[]{"0"};
        }

        String schCommand = data.getString("ysq_schedule_command").equals("") ? scheduleCommandArr[0] : data.getString("ysq_schedule_command");
        if (!ScheduleModelEnums.TIME.getCode().equals(schModel) && !ScheduleModelEnums.CRON.getCode().equals(schModel)) {
            if (ScheduleModelEnums.MIN.getCode().equals(schModel)) {
                // In minute mode the command is the interval itself, e.g. "5" puts 5 into the
                // minute field.
                this.getModel().setValue("ysq_min_split", Integer.parseInt(schCommand));
            } else if (ScheduleModelEnums.HOUR.getCode().equals(schModel)) {
                // In hour mode the time holds the minute within the hour, falling back to the
                // minute field when empty, and the command holds the hour interval.
                schTime = schTime.equals("") ? minSplit : schTime;
                this.getModel().setValue("ysq_min_split", Integer.parseInt(schTime));
                this.getModel().setValue("ysq_hour_split", Integer.parseInt(schCommand));
            } else if (ScheduleModelEnums.DAY.getCode().equals(schModel)) {
                this.getModel().setValue("ysq_sch_time", ViewDataValueUtils.parseStrToHourMinVal(schTime));
            } else if (ScheduleModelEnums.WEEK.getCode().equals(schModel)) {
                this.getModel().setValue("ysq_sch_time", ViewDataValueUtils.parseStrToHourMinVal(schTime));
                this.getModel().setValue("ysq_week", schCommand);
            } else if (ScheduleModelEnums.MONTH.getCode().equals(schModel)) {
                // Month commands are "days months" separated by one space; e.g. "1,15 1,2" sets
                // months to "1,2" and days to "1,15".
                String[] dayAndMonthArr = schCommand.split(" ");
                String days = dayAndMonthArr[0];
                String months = dayAndMonthArr[1];
                this.getModel().setValue("ysq_sch_time", ViewDataValueUtils.parseStrToHourMinVal(schTime));
                this.getModel().setValue("ysq_month_selm", months);
                // The day list is rebuilt for the months before the days are set, so the saved
                // days exist among the combo's options.
                this.initDaySels();
                this.getModel().setValue("ysq_month_seld", days);
            }
        }

    }

    private void bindAgent(List<Long> childIds ) {
        LicenseVO licenseVO = LicenseUtils.licenseNums();
        Integer robotLicTotal = licenseVO.getRobots();
        Integer cRobotLicTotal = licenseVO.getCsRobot();
        // With exactly one client-robot license and no robot licenses, there is no choice of
        // robots to make, so the selection panel is hidden instead of filled.
        if (cRobotLicTotal == LIS_COUNT_1 && robotLicTotal == 0){
            this.getView().setVisible(false, new String[]{YSQ_FLEXPANELAP2});
        }else {
            ComboEdit agentCom = (ComboEdit) this.getControl("ysq_robots_sel");
            List<ComboItem> data = new ArrayList();
            QFilter robotFilter = new QFilter("ysq_agent_type", "=","robot");
            QFilter standRobotFilter = new QFilter("ysq_agent_type", "=","standardRobot");
            // The robot-type filter is narrowed to the given organizations and then combined by
            // "or" with the standard-robot filter, so standard robots are matched without the
            // organization condition.
            robotFilter.and(new QFilter("org", "in", childIds));
            robotFilter.or(standRobotFilter);
            QFilter[] agentFilters = new QFilter[]{robotFilter};
            String field = "ysq_agent_alias,ysq_agent_no";
            DynamicObject[] processList = BusinessDataServiceHelper.load("ysq_rpa_agent", field, agentFilters);
            for (DynamicObject dynamicObject : processList) {
                Object code = dynamicObject.get("ysq_agent_no");
                Object name = dynamicObject.get("ysq_agent_alias");
                // Each option shows the agent alias and stores the agent number, which
                // saveDbSchdule later writes into the robot tag.
                data.add(new ComboItem(new LocaleString(name.toString()), code.toString()));
            }
            agentCom.setComboItems(data);
        }

    }

    /**
     * Proposes appName plus a fixed suffix plus one more than the highest numeric suffix already
     * used. Example: existing "...1" and "...3" give "...4"; a name whose tail after the prefix is
     * not all digits is ignored; with no numbered match the number is 1.
     */
    private void setSchName(String appName) {
        String schName=appName+"调度计划";
        QFilter schNameFilter = new QFilter("ysq_sch_name","like",appName+"调度计划"+"%");
        DynamicObjectCollection schNameCollection = QueryServiceHelper.query("ysq_process_schedule", "ysq_sch_name", new QFilter[]{schNameFilter});
        ArrayList<Integer> nameList = new ArrayList<>();
        for (DynamicObject object : schNameCollection) {
            String name  = object.getString("ysq_sch_name");
            // The like filter ensures each found name starts with the prefix, so cutting at the
            // prefix length leaves just the suffix.
            String substring = name.substring(schName.length());
            if (substring.matches("[0-9]+")){
                nameList.add(Integer.valueOf(substring));
            }
        }
        nameList.sort(Comparator.naturalOrder());
        if (nameList.size()>0){
            Integer integer = nameList.get(nameList.size()-1)+1;
            getModel().setValue("ysq_sch_name",appName+"调度计划"+integer);
        }else {
            getModel().setValue("ysq_sch_name",appName+"调度计划"+1);
        }

    }


    /**
     * Only the presence of the id custom parameter is checked; any existing schedule therefore
     * counts as needing confirmation.
     */
    private boolean checkSchEdit() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Long schIdParam = (Long) formShowParameter.getCustomParam("id");
        if (schIdParam != null) {
            return true;

        }
        return false;
    }

    private boolean saveSchedule(DynamicObject dataObj) {
        IDataModel viewModel = this.getModel();
        // Reads the timing fields and builds the stored command and time through buildCommands. A
        // null result, an unbuildable expression or an invalid cron string each show a tip and
        // return false without saving.
        String schModel = viewModel.getValue("ysq_schedule_mode").toString();
        String cronExpression = ViewDataValueUtils.getValStr(viewModel, "ysq_schedule_expre");
        String minSplit = ViewDataValueUtils.getValStr(viewModel, "ysq_min_split");
        String hourSplit = ViewDataValueUtils.getValStr(viewModel, "ysq_hour_split");
        String schTime = ViewDataValueUtils.getValHourMinStr(viewModel, "ysq_sch_time");
        String week = ViewDataValueUtils.getValStr(viewModel, "ysq_week");
        String monthSelMonth = ViewDataValueUtils.getValStr(viewModel, "ysq_month_selm");
        String monthSelDay = ViewDataValueUtils.getValStr(viewModel, "ysq_month_seld");
        String[] scheduleCommandArr = CronExpressionUtils.buildCommands(schModel, cronExpression, minSplit, hourSplit, schTime, week, monthSelMonth, monthSelDay);
        if (null == scheduleCommandArr) {
            this.getView().showTipNotification("调度时间设置格式错误，请重新设置。");
            return false;
        } else {
            // The returned array is used as [1] cron expression and [2] readable description; the
            // description is stored by saveDbSchdule.
            String[] schConfigArr = CronExpressionUtils.getCronExpression(schModel, scheduleCommandArr[0], scheduleCommandArr[1]);
            if (null == schConfigArr) {
                this.getView().showTipNotification("调度时间设置格式错误，请重新设置。");
                return false;
            }
            boolean checkCronStr = TriggerTimeUtils.checkCronStr(schConfigArr[1]);
            if (!checkCronStr) {
                this.getView().showTipNotification("调度表达式解析错误，请重新设置。");
                return false;
            }
            // A blank user-entered expression, as in non-cron modes, is replaced by the generated
            // one before the job is created.
            if (StringUtils.isBlank(cronExpression)) {
                cronExpression = schConfigArr[1];
            }
            Date startDate = dataObj.getDate("ysq_start_time");
            Date endDate = dataObj.getDate("ysq_end_time");
            // The date order is enforced only when both dates are set; a missing date is filled in
            // later by saveDbSchdule.
            if (startDate != null && endDate != null && startDate.after(endDate)) {
                this.getView().showTipNotification("\"调度失效时间\"不得早于\"调度生效时间\"。");
                return false;
            }
            String schName = dataObj.getString("ysq_sch_name");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();

            String procCodeParam = (String) formShowParameter.getCustomParam("ysq_proc_code");
            // Without a ysq_proc_code custom parameter, a new record is built: the name must be
            // unused, the id comes from the form's YSQ_FID value, and a platform job and plan are
            // created whose ids are stored on the record.
            if (StringUtils.isBlank(procCodeParam)) {
                QFilter qFilter = new QFilter("ysq_sch_name", "=", schName);
                boolean schNameCheck = QueryServiceHelper.exists("ysq_process_schedule", new QFilter[]{qFilter});
                if (schNameCheck) {
                    this.getView().showTipNotification("调度名称已存在。");
                    return false;
                }
                DynamicObject schSaveObject = BusinessDataServiceHelper.newDynamicObject("ysq_process_schedule");
                String procCode = dataObj.getString("ysq_proc_code");
                schSaveObject.set("id", dataObj.getLong(YSQ_FID));
                schSaveObject.set("ysq_proc_code", procCode);

                Date startTime = (Date) this.getModel().getValue("ysq_start_time");
                Date endTime = (Date) this.getModel().getValue("ysq_end_time");
                // addTaskJob returns the job id and plan id as strings, in that order, and both
                // are parsed into longs.
                String[] jobPlanIds = ScheduleUtils.addTaskJob(dataObj.getLong(YSQ_FID), startTime, endTime, cronExpression, schName);
                Long jobLong = Long.valueOf(jobPlanIds[0]);
                Long planLong = Long.valueOf(jobPlanIds[1]);
                schSaveObject.set("ysq_kd_jobid", jobLong);
                schSaveObject.set("ysq_kd_planid", planLong);
                schSaveObject.set("ysq_status", "yes");
                this.saveDbSchdule(dataObj, schSaveObject, scheduleCommandArr, schConfigArr);
                return true;
            } else {
                // With a ysq_proc_code custom parameter, the record with the id custom parameter
                // is loaded and updated. Its platform job is recreated only when start, end or
                // cron expression differ from what is stored.
                Long lid = (Long) formShowParameter.getCustomParam("id");
                String croeNew = schConfigArr[1];
                Date startTime = (Date) this.getModel().getValue("ysq_start_time");
                Date endTime = (Date) this.getModel().getValue("ysq_end_time");
                QFilter idFilter = new QFilter("id", "=", lid);
                QFilter startFilter = new QFilter("ysq_start_time", "=", startTime);
                QFilter endFilter = new QFilter("ysq_end_time", "=", endTime);
                QFilter cronFilter = new QFilter("ysq_schedule_expre", "=", croeNew);
                QFilter[] qFilters = new QFilter[]{idFilter, startFilter, endFilter, cronFilter};
                // The existence check matches id, start, end and expression together, so a change
                // in any one of them makes it false and triggers the job replacement below.
                boolean exists = QueryServiceHelper.exists("ysq_process_schedule", qFilters);
                DynamicObject schDynObj = null;
                try {
                    // A load failure is logged and handled like a missing record, which shows a
                    // tip and returns false.
                    schDynObj = BusinessDataServiceHelper.loadSingle(lid, "ysq_process_schedule");
                } catch (Exception exception) {
                    log.debug(exception.getMessage());
                    schDynObj = null;
                }
                if (schDynObj == null) {
                    this.getView().showTipNotification("调度已不存在，请重新设置");
                    return false;
                } else {
                    if (!exists) {
                        Long jobId = (Long) schDynObj.get("ysq_kd_jobid");
                        Long palinId = (Long) schDynObj.get("ysq_kd_planid");
                        // The old job and plan are deleted before the new pair is created under
                        // the same schedule id.
                        ScheduleUtils.delTaskJob(jobId.toString(), palinId.toString());
                        String[] jobPlanIds = ScheduleUtils.addTaskJob(lid, startTime, endTime, croeNew, schName);
                        schDynObj.set("ysq_kd_jobid", Long.valueOf(jobPlanIds[0]));
                        schDynObj.set("ysq_kd_planid", Long.valueOf(jobPlanIds[1]));
                    }

                    this.saveDbSchdule(dataObj, schDynObj, scheduleCommandArr, schConfigArr);
                    return true;
                }
            }
        }
    }

    /**
     * Copies the form values and derived timing fields onto the record to store and persists it.
     * Callers pass the command pair from buildCommands and the config array from
     * getCronExpression.
     */
    private void saveDbSchdule(DynamicObject dataEntity, DynamicObject schSaveObject, String[] scheduleCommandArr, String[] schConfigArr) {
        String robotsNoSel = dataEntity.getString("ysq_exec_robots_no_sel");
        schSaveObject.set("ysq_exec_robots_no_sel" ,robotsNoSel);
        // In the default range, the tag is the range value itself and the robot list is cleared.
        // Otherwise each robot number is wrapped in dashes, e.g. "R1,R2" becomes "-R1-,-R2-", and
        // the trailing comma is removed.
        if (RobotRangeEnums.DEFAULT.getCode().equals(robotsNoSel)){
            schSaveObject.set("ysq_exec_robots_no_tag",robotsNoSel);
            schSaveObject.set("ysq_robots_sel" ,null);
        }else {
            StringBuilder robots = new StringBuilder();
            String string = dataEntity.getString("ysq_robots_sel");
            if (StringUtils.isNotEmpty(string)){
                String[] split = string.split(",");
                if (split.length>0){
                    for(String robotNo : split){
                        if (StringUtils.isNotBlank(robotNo)){
                            robots.append("-").append(robotNo).append("-").append(",");
                        }
                    }
                    robots.deleteCharAt(robots.length() - 1);
                }
            }
            schSaveObject.set("ysq_exec_robots_no_tag",robots.toString());
            schSaveObject.set("ysq_robots_sel" ,dataEntity.getString("ysq_robots_sel"));
        }
        Object proCode = dataEntity.get("ysq_proc_code");
        if (proCode != null) {
            String codeStr = proCode.toString();
            if (StringUtils.isNotBlank(codeStr)) {
                QFilter proFilter = new QFilter("ysq_proc_code", "=", codeStr);
                QFilter[] proFilters = new QFilter[]{proFilter};
                String field = "ysq_proc_ver,ysq_proc_name,ysq_proc_type";
                // Version, process id, name and type are copied from the first process record
                // matching the code; when none matches, those fields are left as they were.
                DynamicObject[] processList = BusinessDataServiceHelper.load("ysq_rpa_process", field, proFilters);
                if (processList != null && processList.length > 0) {
                    DynamicObject dynamicObjects = processList[0];
                    String s = dynamicObjects.get("ysq_proc_ver").toString();
                    if (StringUtils.isNotBlank(s)) {
                        schSaveObject.set("ysq_proc_ver", s);
                    }
                    Long procId = dynamicObjects.getLong("id");
                    schSaveObject.set("ysq_proc_fid", procId);
                    String procName = dynamicObjects.getString("ysq_proc_name");
                    schSaveObject.set("ysq_proc_name", procName);
                    String procType = dynamicObjects.getString("ysq_proc_type");
                    schSaveObject.set("ysq_sch_type", procType);
                }
            }
        }

        // Command index 0 is the recurrence value and index 1 the time of day, the same pair
        // initTimeConfigs splits back on load.
        schSaveObject.set("ysq_schedule_command", scheduleCommandArr[0]);
        schSaveObject.set("ysq_schedule_time", scheduleCommandArr[1]);
        String exper = schConfigArr[1];
        schSaveObject.set("ysq_schedule_expre", exper);
        schSaveObject.set("ysq_sch_expre_desc", schConfigArr[2]);
        Date startTime = dataEntity.getDate("ysq_start_time");
        Date endTime = dataEntity.getDate("ysq_end_time");
        // A missing start time defaults to now, and a missing end time to 200 years from now
        // (Calendar field 1 is YEAR).
        if (null == startTime) {
            startTime = new Date();
        }
        schSaveObject.set("ysq_start_time", startTime);

        if (null == endTime) {
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(new Date());
            endCalendar.add(1, 200);
            endTime = endCalendar.getTime();
        }
        schSaveObject.set("ysq_end_time", endTime);
        // The next run is computed from the stored expression starting at the start time; it is
        // stored as null when no time is found.
        Date nextExeTime = this.getNextExeTime(exper, (Date) startTime);
        schSaveObject.set("ysq_next_exe_time", nextExeTime);
        String schParam = dataEntity.getString("ysq_sch_param_tag");
        // A blank parameter tag does not overwrite one already on the record.
        if (StringUtils.isNotBlank(schParam)) {
            schSaveObject.set("ysq_sch_param_tag", schParam);
        }
        //数据默认为可用
        schSaveObject.set("billstatus", "A");
        schSaveObject.set("creator", RequestContext.get().getCurrUserId());
        schSaveObject.set("org",RequestContext.get().getOrgId());
        schSaveObject.set("ysq_priority", "middle");
        schSaveObject.set("ysq_schedule_mode", dataEntity.getString("ysq_schedule_mode"));
        schSaveObject.set("ysq_sch_name", dataEntity.getString("ysq_sch_name"));
        schSaveObject.set("ysq_studio_ver", "2023.3.2.0");
        schSaveObject.set("ysq_script", "workday");
        schSaveObject.set("ysq_start_reissue", "yes");
        //设置同时运行的作业数（同时运行的机器人数）
        schSaveObject.set("ysq_sch_job_nums",dataEntity.getInt("ysq_sch_job_nums")==0?1:dataEntity.getInt("ysq_sch_job_nums"));
        //失败重试次数
        schSaveObject.set("ysq_fail_try_times",dataEntity.getInt("ysq_fail_try_times"));
        //任务自动终止时间
        schSaveObject.set("ysq_auto_stop_time",dataEntity.getInt("ysq_auto_stop_time"));

        // Only this call writes to the database; every earlier return false in saveSchedule leaves
        // the record as it was, though a job may already have been replaced.
        SaveServiceHelper.save(new DynamicObject[]{schSaveObject});
    }

    private void cancelJob(Long schId) {
        // Selects only the jobs of this schedule that are still pending and records a cancelled
        // status for each through the job status cache, naming this class as the source.
        QFilter schFilter = new QFilter("ysq_sch_fid", "=", schId);
        QFilter typeFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
        DynamicObjectCollection jobsData = QueryServiceHelper.query("ysq_rpa_job", "id,ysq_job_no", new QFilter[]{schFilter, typeFilter});
        Iterator iterator = jobsData.iterator();

        while (iterator.hasNext()) {
            DynamicObject job = (DynamicObject) iterator.next();
            Long jobId = job.getLong("id");
            String jobNo = job.getString("ysq_job_no");
            JobStatusCache.getInstance().chacheStatus(jobId, jobNo, RpaJobStatusEnums.CANCELLED.getCode(), this.getClass().getName());
        }

    }

    private Date getNextExeTime(String cron, Date lastDate) {
        // Asks for a single upcoming time starting from lastDate and returns it, or null when the
        // list is empty.
        List<Date> nextTimes = TriggerTimeUtils.findNextTimes(cron, 1, lastDate);
        if (!nextTimes.isEmpty()) {
            return (Date) nextTimes.get(0);
        }
        return null;
    }

    /**
     * 动态属性的注册到平台EntityType
     *
     * @param newMainType 实体类型上下文
     */
    private void registDynamicProps(MainEntityType newMainType) {
        // Parameters are read from the version custom parameter, parsed from its string form as in
        // onGetControl. The key scheme must match onGetControl, saveParams and setParamFile.
        List<ParamsVo> fromParamsVo = null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> initData = formShowParameter.getCustomParams();
        if (initData != null) {
            JSONObject proVer = JSONObject.parseObject(initData.get("ysq_rpa_process_ver").toString());
            Object paramObj = proVer.get("ysq_param_tag");
            if (paramObj != null) {
                String param = paramObj.toString();
                fromParamsVo = IsearchFileUtils.analysisParam(param);
            }
        }
        if (CollectionUtils.isNotEmpty(fromParamsVo)) {
            // All registered properties are flagged with setDbIgnore(true); their values reach the
            // schedule only as the JSON that saveParams writes.
            long currentUserId = UserServiceHelper.getCurrentUserId();
            for (ParamsVo paramsVo : fromParamsVo) {
                String paramsType = paramsVo.getParamsType();
                String key = currentUserId + "_" + paramsVo.getParamsName();
                // File parameters get no property because their values come from the attachment
                // panels.
                if ("file".equals(paramsType)) {
                    continue;
                }else if ("checkbox".equals(paramsType)){
                    BooleanProp booleanProp = new BooleanProp();
                    booleanProp.setName(key);
                    booleanProp.setDbIgnore(true);
                    booleanProp.setAlias("");
                    newMainType.registerSimpleProperty(booleanProp);
                } else if ("select".equals(paramsType)){
                    ComboProp comboProp = new ComboProp();
                    comboProp.setName(key);
                    comboProp.setDbIgnore(true);
                    comboProp.setAlias("");
                    newMainType.registerSimpleProperty(comboProp);
                } else if("excel_cell".equals(paramsType)|| "excel_range".equals(paramsType)){
                    String paramsDefValue = paramsVo.getParamsDefValue();
                    Map<String, String> map = JSONObject.parseObject(paramsDefValue, Map.class);
                    Set<Map.Entry<String, String>> entries = map.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        String entryKey = entry.getKey();
                        entryKey = key + "_" + entryKey;
                        TextProp textProp1 = new TextProp();
                        textProp1.setName(entryKey);
                        textProp1.setDisplayName(new LocaleString("自动文本1"));
                        textProp1.setDbIgnore(true);
                        textProp1.setAlias("");
                        newMainType.registerSimpleProperty(textProp1);
                    }

                } else {
                    TextProp textProp1 = new TextProp();
                    textProp1.setName(key);
                    textProp1.setDisplayName(new LocaleString("自动文本1"));
                    textProp1.setDbIgnore(true);
                    textProp1.setAlias("");
                    newMainType.registerSimpleProperty(textProp1);
                }
            }
        }
    }

    /**
     * 保存表单里动态生成的控件对应的属性到param存储字段中
     */
    private void saveParams() {
        // The version's parameter list serves as the template, and each entry becomes a map with
        // Name, Type, Desc, Help, IsEmpty (the required flag), FileExtName, ItemPos, ChildNode and
        // Value. The list is written as JSON into ysq_sch_param_tag only when at least one
        // parameter exists.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONObject procVer = (JSONObject)formShowParameter.getCustomParam("ysq_rpa_process_ver");
        String procParam = procVer.getString("ysq_param_tag");
        List<ParamsVo> fromParamsVo = IsearchFileUtils.analysisParam(procParam);
        long currentUserId = UserServiceHelper.getCurrentUserId();
        ArrayList<Map<String,Object>> maps = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(fromParamsVo)) {
            int fileIndex = 0;
            for (ParamsVo paramsVo : fromParamsVo) {
                Map<String, Object> map = new HashMap<>();
                map.put("Name",paramsVo.getParamsName());
                map.put("Type",paramsVo.getParamsType());
                map.put("Desc",paramsVo.getParamsDesc());
                map.put("Help",paramsVo.getParamsHelp());
                map.put("IsEmpty",paramsVo.getParamsRequired());
                map.put("FileExtName",paramsVo.getFileExtName());
                map.put("ItemPos",paramsVo.getItemPos());
                // ChildNode is stored as a parsed JSON array when present, otherwise as an empty
                // string.
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(paramsVo.getChildNode())) {
                    JSONArray jsonArray = JSONArray.parseArray(paramsVo.getChildNode());
                    map.put("ChildNode",jsonArray);
                } else{
                    map.put("ChildNode","");
                }
                String paramsName = currentUserId + "_" + paramsVo.getParamsName();
                // File values come from the panel with the same file index: the first attachment's
                // URL becomes Value and its name replaces FileExtName; an empty panel stores empty
                // strings for both.
                if ("file".equals(paramsVo.getParamsType())) {
                    fileIndex++;
                    AttachmentPanel panel = (AttachmentPanel) this.getControl(YSQ_ATTACHMENTPANELAP + fileIndex);
                    List<Map<String, Object>> files = panel.getAttachmentData();
                    if(files.size()>0){
                        String url = files.get(0).get("url").toString();
                        String name = files.get(0).get("name").toString();
                        map.put("Value",url);
                        map.put("FileExtName",name);
                    }else {
                        map.put("Value","");
                        map.put("FileExtName","");
                    }
                }else if("excel_cell".equals(paramsVo.getParamsType())|| "excel_range".equals(paramsVo.getParamsType())){
                    // Excel values keep the default JSON's cell keys but replace each value with
                    // what the user typed, e.g. {"A1":"x"} becomes {"A1":"typed"}, and the whole
                    // map is stored as Value.
                    String paramsDefValue = paramsVo.getParamsDefValue();
                    Map<String, String> execlMap = JSONObject.parseObject(paramsDefValue, Map.class);
                    Set<Map.Entry<String, String>> entries = execlMap.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        String key = entry.getKey();
                        key = paramsName + "_" + key;
                        String paramValue = dataEntity.getString(key);
                        execlMap.put(entry.getKey(), paramValue);
                    }
                    map.put("Value",execlMap);
                }else {
                    // Other parameter types store the field value as a string, so a checkbox is
                    // saved in its string form.
                    String paramValue = dataEntity.getString(paramsName);
                    map.put("Value",paramValue);
                }

                maps.add(map);
            }
            getModel().getDataEntity().set("ysq_sch_param_tag", JSON.toJSONString(maps));
        }
    }
    /**
     * File parameters get the numbered panel key, but setParamFile ignores file parameters, so for
     * them the counter has no effect on the data set here.
     */
    private void initParamsData(DynamicObject dataEntity, List<ParamsVo> fromParamsVos) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        int i = 0;
        for (ParamsVo paramsVo : fromParamsVos) {
            String key = currentUserId + "_" + paramsVo.getParamsName();
            if ("file".equals(paramsVo.getParamsType())) {
                i = i + 1;
                key = YSQ_ATTACHMENTPANELAP + i;
            }
            this.setParamFile(paramsVo, dataEntity, key);
        }

    }
    /**
     * 根据参数类型为数据实体设置参数默认值
     * @param paramsData
     * @param key
     */
    private void setParamFile(ParamsVo paramsVo, DynamicObject paramsData, String key) {
        // Null and file parameters are skipped. Select parameters get combo options and a default,
        // excel parameters get one value per cell key, and all other types get the default value
        // directly.
        if (paramsVo != null && !"file".equals(paramsVo.getParamsType())) {
            if (!"excel_cell".equals(paramsVo.getParamsType()) && !"excel_range".equals(paramsVo.getParamsType())) {
                if ("select".equals(paramsVo.getParamsType())) {
                    // The combo control is resolved by the generated key, which relies on
                    // onGetControl having supplied a ComboEdit for that key.
                    ComboEdit agentCom = (ComboEdit) this.getControl(key);
                    String childNode = paramsVo.getChildNode();
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(childNode)) {
                        List<ComboItem> data = new ArrayList();
                        List<Map> nodes = JSONArray.parseArray(childNode,Map.class);
                        // Option names come from the ChildNode "Name" entries, with duplicates
                        // dropped in first-seen order. Example: A, B, A yields options A and B.
                        // With a blank ChildNode no options and no default are set.
                        LinkedHashSet<String> names = new LinkedHashSet<>();
                        for (Map<String,String> map : nodes) {
                            String node = map.get("Name");
                            names.add(node);
                        }
                        for (String name : names) {
                            data.add(new ComboItem(new LocaleString(name), name));
                        }
                        agentCom.setComboItems(data);
                        String paramsRequired = paramsVo.getParamsRequired();
                        boolean req = false;
                        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(paramsRequired)) {
                            //参数是否必填（0:可选，1:必填）为1时为true
                            req = "1".equals(paramsRequired);
                        }
                        if (!req) {
                            //非必填时直接使用默认值
                            paramsData.set(key, paramsVo.getParamsDefValue());
                        } else {
                            //下拉必填时默认值须在选项中
                            boolean isValues = false;
                            String paramsDefValue = paramsVo.getParamsDefValue();
                            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(paramsDefValue)) {
                                // A required select keeps its default only when it is one of the
                                // options. Example: options A and B with default "C" leave the
                                // field empty, so the user has to choose.
                                isValues = names.contains(paramsDefValue);
                            }
                            if (isValues) {
                                paramsData.set(key, paramsVo.getParamsDefValue());
                            }
                        }
                    }
                } else {
                    paramsData.set(key, paramsVo.getParamsDefValue());
                }
            } else {
                String paramsDefValue = paramsVo.getParamsDefValue();
                // Each cell key of the excel default JSON is set under key_cell with its own
                // default value, e.g. "1001_data_A1" gets "x" from {"A1":"x"}.
                Map<String, String> map = JSONObject.parseObject(paramsDefValue, Map.class);
                Set<Map.Entry<String, String>> entries = map.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    String entryKey = entry.getKey();
                    entryKey = key + "_" + entryKey;
                    String value = entry.getValue();
                    paramsData.set(entryKey, value);
                }
            }
        }
    }

}
