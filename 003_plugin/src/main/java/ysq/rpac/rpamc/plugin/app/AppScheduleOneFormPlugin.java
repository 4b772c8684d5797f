/*
 * Runs one RPA app's process once from a form. It builds input fields from the parameter list in
 * the process version's `ysq_param_tag`, checks that a robot is free, starts a job and follows it
 * with a progress bar and a log grid. Dynamic fields are set up in order: `loadCustomControlMetas`
 * adds their layout, `getEntityType` registers matching non-persisted properties, `onGetControl`
 * supplies their control objects, `createNewData` fills defaults and `beforeBindData` shows
 * labels, attachment slots and robots. Field keys are the current user id, "_" and the parameter
 * name, with "_" and a cell key added for excel parameters; the nth file parameter uses attachment
 * slot n. Starting a job stores a new id in `ysq_fid`, which `onProgress` polls, and the three
 * progress page-cache keys carry run state between polls.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.ItemQueueStatusEnums;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.enums.RobotTypeEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.model.LicenseVO;
import ysq.rpac.rpamc.common.model.ParamsVo;
import ysq.rpac.rpamc.common.servicehelper.ParamServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.ScheduleServiceHelper;
import ysq.rpac.rpamc.common.task.AgentChangeTask;
import ysq.rpac.rpamc.common.task.JobStatusCacheTask;
import ysq.rpac.rpamc.common.task.JobStatusChangeTask;
import ysq.rpac.rpamc.common.utils.DateUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.common.utils.ParamsUtils;
import ysq.rpac.rpamc.common.utils.StringUtil;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * Implementing `ProgresssListener` and registering on the progress bar in `registerListener` is
 * what makes the bar call `onProgress` while it runs.
 */
public class AppScheduleOneFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private final Log log = LogFactory.getLog(this.getClass());

    private static final int LIS_COUNT_1 = 1;

    /**
     * Keys of the static controls and model fields on this form; the `ysq_labelap`,
     * `ysq_attachmentpanelap`, `ysq_required` and `ysq_hyperlinkap` prefixes get a slot number 1
     * to 5 appended.
     */
    private static final String YSQ_LABEL_APP_NAME = "ysq_label_app_name";
    public static final String YSQ_RUN_AGENT = "ysq_run_agent";
    public static final String YSQ_PARAMS = "ysq_params";
    public static final String YSQ_PARAM_FLEX = "ysq_param_flex";
    public static final String YSQ_CONFIRM_BACK_EXIT = "ysq_confirm_back_exit";
    public static final String YSQ_BTN_SAVE = "ysq_btn_save";
    public static final String YSQ_BTN_EXIT = "ysq_btn_exit";
    private static final String YSQ_LABEL_CURRENT_VERSION = "ysq_label_current_version";
    private static final String YSQ_RPA_PROCESS_VER = "ysq_rpa_process_ver";
    private static final String YSQ_CLOSE_BACK_SCH = "ysq_close_back_sch";

    private static final String YSQ_ATTACHMENTPANELAP = "ysq_attachmentpanelap";
    private static final String YSQ_LABELAP = "ysq_labelap";
    private static final String YSQ_REQUIRED = "ysq_required";
    private static final String YSQ_HYPERLINKAP = "ysq_hyperlinkap";

    private static final String YSQ_HYPER_APP = "ysq_hyper_app";
    private static final String YSQ_HYPER_ROBOT = "ysq_hyper_robot";

    private static final String YSQ_FLEXPANELAP2 = "ysq_flexpanelap2";

    private static final String YSQ_BTN_JOB_LIST = "ysq_btn_job_list";
    private static final String YSQ_BTN_SCH_LIST = "ysq_btn_sch_list";
    private static final String KEY_PROGRESSBAR = "ysq_progressbarap";

    /**
     * Page-cache keys shared by `progressStart`, `progressStop` and `onProgress`: is-run holds
     * "true" or "false", value holds a percent as text and status holds a job status code.
     */
    public static final String CACHE_PROGRESS_IS_RUN = "cache_progress_is_run";
    public static final String CACHE_PROPGRESS_VALUE = "cache_progress_value";
    public static final String CACHE_PROPGRESS_STATUS = "cache_progress_status";

    /**
     * Entry entity that lists the job log, one row per message, with a date text column and a
     * content column.
     */
    private static String ENTITY_KEY = "ysq_entryentity";
    private static String YSQ_LOG_DATE = "ysq_log_date";
    private static String YSQ_LOG_CONTENT = "ysq_log_content";

    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ProgressBarSample", 1);

    /**
     * Adds the dynamic parameter field layout into the `YSQ_PARAMS` container while the form
     * metadata loads, so the fields exist before data is bound.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

        //回显数据
        List<ParamsVo> paramsVos = new ArrayList<>();
        // With no custom params the list stays empty and an empty panel is still added below.
        Map<String, Object> initData = formShowParameter.getCustomParams();
        if (initData != null) {
            DynamicObject proVer = (DynamicObject) initData.get(YSQ_RPA_PROCESS_VER);
            // Here the process version is read as a `DynamicObject` and its tag is parsed as is,
            // without base64 decoding.
            Object paramObj = proVer.get("ysq_param_tag");
            if (paramObj != null) {
                String param = paramObj.toString();
                paramsVos = IsearchFileUtils.analysisParam(param);
            }
        }
        if (CollectionUtils.isNotEmpty(paramsVos)) {
            // Orders parameters by `ItemPos`: numeric positions first in ascending order, then
            // non-numeric ones. Example: "3", "a", "1" sorts to "1", "3", "a". Two non-numeric
            // positions compare equal, and `List.sort` is stable, so those keep their parsed
            // order.
            paramsVos.sort((o1, o2) -> {
                String item1 = o1.getItemPos();
                String item2 = o2.getItemPos();
                if (StringUtil.isStrToNum(item1) && !StringUtil.isStrToNum(item2)) {
                    return -1;
                } else if (!StringUtil.isStrToNum(item1) && !StringUtil.isStrToNum(item2)) {
                    return 0;
                } else if (StringUtil.isStrToNum(item1) && StringUtil.isStrToNum(item2)) {
                    int num1 = Integer.parseInt(item1);
                    int num2 = Integer.parseInt(item2);
                    return num1 - num2;
                } else {
                    return 1;
                }

            });
        }
        createFieldByParam(e, paramsVos);
    }

    /**
     * Builds the new data entity from the entity type that `getEntityType` extended, so the
     * per-user dynamic properties can take their default values.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // The custom params map is used as a fastjson `JSONObject`, and the process version inside
        // it as a nested object.
        JSONObject params = (JSONObject) this.getView().getFormShowParameter().getCustomParams();
        JSONObject proVer = params.getJSONObject(YSQ_RPA_PROCESS_VER);
        String paramObj = proVer.getString("ysq_param_tag");
        //新增默认值处理
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());

        // ysq_param_tag is decoded from base64 before it is parsed here and in beforeBindData. The
        // other readers pass it straight to analysisParam. A blank tag (an app without parameters)
        // is not decoded, as in beforeBindData.
        initParamsData(dataEntity, IsearchFileUtils.analysisParam(StringUtils.isBlank(paramObj) ? paramObj : IsearchFileUtils.base64ToParams(paramObj)));
        e.setDataEntity(dataEntity);
    }

    /**
     * Registers the dynamic parameter properties on a clone of the original entity type and hands
     * the clone back, so the type from `getOriginalEntityType` is not changed. A failed clone is
     * rethrown as a `KDException`.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;

        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }

        this.registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }


    /**
     * Fills the visible form once data is bound: the parameter panel, the app name label with its
     * help tip, the file-upload slots, the version label and the robot list. Everything except the
     * final robot-range default is skipped when no process version is passed.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IDataModel model = this.getModel();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONObject procVer = (JSONObject) formShowParameter.getCustomParam("ysq_rpa_process_ver");
        JSONObject appMine = (JSONObject) formShowParameter.getCustomParam("ysq_app_mine");
        if (procVer != null) {
            //取出相应的流程编码，名称
            String procCode = procVer.getString("ysq_proc_code");
            String procName = procVer.getString("ysq_proc_name");
            long org = procVer.getLong("org");
            String procParam = procVer.getString("ysq_param_tag");
            String version = procVer.getString("ysq_proc_ver");
            // An app without parameters hides the whole parameter area instead of building an
            // empty panel.
            if (StringUtils.isBlank(procParam)) {
                this.getView().setVisible(false, YSQ_PARAM_FLEX);
            } else {
                // `setFile` pushes previously stored attachments into the file panels, then the
                // runtime controls of a freshly built panel are moved into the `YSQ_PARAMS`
                // container.
                setFile(IsearchFileUtils.analysisParam(IsearchFileUtils.base64ToParams(procParam)));
                FlexPanelAp dynamicPanel = ParamsUtils.createDynamicPanel(IsearchFileUtils.analysisParam(IsearchFileUtils.base64ToParams(procParam)), YSQ_PARAMS);
                Container myFldPanel = (Container) this.getView().getControl(YSQ_PARAMS);
                myFldPanel.getItems().addAll(((Container)dynamicPanel.buildRuntimeControl()).getItems());
                // Indexes the added controls so the view can find them by key later.
                this.getView().createControlIndex(myFldPanel.getItems());
            }

            Label label = (Label) this.getView().getControl(YSQ_LABEL_APP_NAME);
            label.setText(procName);

            // The tip title is the app explanation and the content carries a `#{0}` placeholder;
            // the link list below provides the link data.
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(appMine.getString("ysq_app_explain")));
            tips.setContent(new LocaleString("更多信息请查看#{0}。"));
            tips.setType("text");
            tips.setLink(true);
            List<Map<String, Object>> linkList = new ArrayList<>();
            // Only `appMore` entries whose id is `YSQ_HYPER_APP` are used. Each one writes its
            // name and href into `tmMap` under index 0. `ysq_app_use_help_tag` must hold a JSON
            // object with an `appMore` array.
            Map<String, Object> tmMap = new HashMap<>(3);
            String appUseHelper = appMine.getString("ysq_app_use_help_tag");
            JSONObject jsonObject = JSON.parseObject(appUseHelper);
            JSONArray appMore = jsonObject.getJSONArray("appMore");
            for (int i = 0; i < appMore.size(); i++) {
                JSONObject appMoreJSONObject = appMore.getJSONObject(i);
                if (YSQ_HYPER_APP.equals(appMoreJSONObject.getString("id"))) {
                    tmMap.put("index", 0);
                    tmMap.put("name", appMoreJSONObject.getString("name"));
                    tmMap.put("code", appMoreJSONObject.getString("href"));
                    linkList.add(tmMap);
                }
            }
            tips.setLinkData(linkList);
            label.addTips(tips);

            //加载参数设置
            model.setValue("ysq_sch_param_tag", procParam);

            //文件处理
            List<ParamsVo> paramsVos = IsearchFileUtils.analysisParam(procParam);
            // `j` counts file parameters in list order and so picks slot `j` for each one. The
            // same counting is used by `setFile`, `initParamsData` and `saveParams`.
            int j = 0;
            if (paramsVos.size() > 0) {
                for (ParamsVo paramsVo : paramsVos) {
                    if ("file".equals(paramsVo.getParamsType()) ) {
                        //控件显示
                        j++;
                        String labelId = YSQ_LABELAP +j;
                        String attId = YSQ_ATTACHMENTPANELAP + j;
                        String requiredId = YSQ_REQUIRED +j;
                        String linkId = YSQ_HYPERLINKAP+j;
                        this.getView().setVisible(true,labelId);
                        Label labelAtt = (Label) this.getView().getControl(labelId);
                        // The slot label shows the parameter description, or its name when the
                        // description is empty.
                        labelAtt.setText(StringUtils.isNoneEmpty(paramsVo.getParamsDesc()) ? paramsVo.getParamsDesc() : paramsVo.getParamsName());
                        this.getView().setVisible(true,attId);
                        // A required flag of "0" hides the required marker; any other value leaves
                        // it shown.
                        if ("0".equals(paramsVo.getParamsRequired())) {
                            this.getView().setVisible(false, requiredId);
                        }
                        //获取示例模板链接
                        long appId = appMine.getLong("id");
                        // The sample-template link is the URL of the first attachment stored on
                        // the `ysq_app_mine` record under the parameter's name. With no such
                        // attachment the link is hidden.
                        Hyperlink hyperlink = (Hyperlink) this.getView().getControl(linkId);
                        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_app_mine", appId, paramsVo.getParamsName());
                        if (attachments.size() > 0) {
                            hyperlink.setUrl(attachments.get(0).get("url").toString());
                        } else {
                            this.getView().setVisible(false, linkId);
                        }
                    }

                }

            }

            // Hides the unused slots after the last file parameter. Example: with two file
            // parameters, `j` is 2 and slots 3, 4 and 5 are hidden.
            for(int k=j+1;k<=5;k++){
                String labelId = YSQ_LABELAP +k;
                String attId = YSQ_ATTACHMENTPANELAP + k;
                String requiredId = YSQ_REQUIRED +k;
                String linkId = YSQ_HYPERLINKAP+k;
                this.getView().setVisible(false,labelId);
                this.getView().setVisible(false,attId);
                this.getView().setVisible(false,requiredId);
                this.getView().setVisible(false,linkId);
            }
            model.setValue("ysq_proc_code", procCode);
            Label labelver = (Label) this.getView().getControl(YSQ_LABEL_CURRENT_VERSION);
            labelver.setText("当前版本:" + version);
            List<Long> allDptId = new ArrayList<>();
            allDptId.add(UserUtils.getDptId());
            // Collects the org ids returned for the current user's department; `bindAgent` uses
            // them to limit the plain robots offered.
            List<Long> childIds = OrgUnitServiceHelper.getAllSubordinateOrgs("15", allDptId, true);
            bindAgent(childIds);
        }
        // The robot range is set to "-default-" on every bind, so `beforeClick` starts in the
        // branch that looks for any free standard robot unless the user changes it.
        getModel().setValue("ysq_exec_robots_no_sel","-default-");
        this.getView().updateView("ysq_exec_robots_no_sel");
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册点击事件
        Button saveBtn = getControl(YSQ_BTN_SAVE);
        // Click listeners go on the save, job list, schedule list and exit buttons; `beforeClick`
        // and `click` then tell them apart by key.
        saveBtn.addClickListener(this);

        // 注册点击事件
        Button jobListBtn = getControl(YSQ_BTN_JOB_LIST);
        jobListBtn.addClickListener(this);
        // 注册点击事件
        Button schListBtn = getControl(YSQ_BTN_SCH_LIST);
        schListBtn.addClickListener(this);

        Button exitBtn = getControl(YSQ_BTN_EXIT);
        exitBtn.addClickListener(this);

        // 获取进度条控件
        ProgressBar progressBar = getControl(KEY_PROGRESSBAR);
        progressBar.addProgressListener(this);

    }

    /**
     * Dynamic fields have no control objects in the static form, so one is created here when the
     * view asks for a key that matches a parameter. Excel cell keys are matched ignoring case and
     * get a `TextEdit`. An exact parameter key gets a `FieldEdit` for checkbox, a `ComboEdit` for
     * select and a `TextEdit` otherwise. File parameters get nothing here, because they use the
     * static attachment panels.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        //回显数据
        List<ParamsVo> fromParamsVos = null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> initData = formShowParameter.getCustomParams();
        if (initData != null) {
            // The process version is reparsed from its string form, so this works whatever object
            // type the custom param holds.
            JSONObject proVer = JSONObject.parseObject(initData.get("ysq_rpa_process_ver").toString());
            Object paramObj = proVer.get("ysq_param_tag");
            if (paramObj != null) {
                String param = paramObj.toString();
                fromParamsVos = IsearchFileUtils.analysisParam(param);
            }
        }
        long currentUserId = UserServiceHelper.getCurrentUserId();
        if (CollectionUtils.isNotEmpty(fromParamsVos)) {
            for (ParamsVo paramsVo : fromParamsVos) {

                String paramsName = paramsVo.getParamsName();
                String fieldKey = currentUserId + "_" + paramsName;

                String paramsType = paramsVo.getParamsType();
                if ("excel_cell".equals(paramsType) || "excel_range".equals(paramsType)) {
                    String paramsDefValue = paramsVo.getParamsDefValue();
                    // For excel parameters the default value is a JSON object whose keys are cell
                    // names; each key gives one text field named `fieldKey` + "_" + key.
                    Map<String, String> map = JSONObject.parseObject(paramsDefValue,Map.class);
                    Set<Map.Entry<String, String>> entries = map.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        String key = entry.getKey();
                        key = fieldKey + "_" +key;
                        String textKey = e.getKey();
                        if (textKey.equalsIgnoreCase(key)) {
                            TextEdit textEdit = new TextEdit();
                            textEdit.setKey(key);
                            textEdit.setView(this.getView());
                            e.setControl(textEdit);
                        }
                    }
                }
                if (e.getKey().equals(fieldKey)) {
                    if(!"file".equals(paramsType)){
                        if ("checkbox".equals(paramsType)) {
                            FieldEdit fieldEdit = new FieldEdit();
                            fieldEdit.setKey(fieldKey);
                            fieldEdit.setView(this.getView());
                            e.setControl(fieldEdit);
                            // `continue` moves to the next parameter once a control has been set
                            // for this key.
                            continue;
                        }
                        if ("select".equals(paramsType)) {
                            ComboEdit comboEdit = new ComboEdit();
                            comboEdit.setKey(fieldKey);
                            comboEdit.setView(this.getView());
                            e.setControl(comboEdit);
                            continue;
                        }
                        TextEdit textEdit = new TextEdit();
                        textEdit.setKey(fieldKey);
                        textEdit.setView(this.getView());
                        e.setControl(textEdit);
                    }
                }
            }
        }
    }



    /**
     * Handles exit and save before their click actions run. Exit is cancelled and replaced by a
     * confirm box. Save checks robot availability and required parameters, assigns a new job id
     * and restarts the progress display. Any failed check cancels the click and shows an error.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.endsWith(YSQ_BTN_EXIT)) {
            evt.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(YSQ_CONFIRM_BACK_EXIT, this);
            // The answer is handled in `confirmCallBack` under `YSQ_CONFIRM_BACK_EXIT`.
            this.getView().showConfirm("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些修改。"
                    , MessageBoxOptions.OKCancel, confirmCallBacks);
        }else if(key.endsWith(YSQ_BTN_SAVE)){
            //增加正常队列控制
             new AgentChangeTask().doTask();
            //检查是否有空闲机器人
            DynamicObject data = this.getModel().getDataEntity();
            // `ysq_robots_sel` holds the chosen robot numbers as one comma-separated string, and
            // `ysq_exec_robots_no_sel` holds the range choice.
            String robotSel = data.getString("ysq_robots_sel");
            String robotsNoSel = data.getString("ysq_exec_robots_no_sel");
            // With the default range, at least one free standard robot is needed to go on at once.
            if(robotsNoSel.equals(RobotRangeEnums.DEFAULT.getCode())){
                QFilter typeFilter = new QFilter("ysq_agent_type","=","standardRobot");
                QFilter statusFilter = new QFilter("ysq_data_status","=", RoborDataStatusEnums.FREE.getCode());
                DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_agent", YsqAgentConstant.selAllFileds(), new QFilter[]{typeFilter,statusFilter});
                if(query.size() == 0){
                    // When no standard robot is free and the license check fails, the run is
                    // refused. Otherwise a modal pop-up is opened, and `closedCallBack` continues
                    // the run when it returns true.
                    if(!LicenseUtils.remainingLicCheck("standardRobot")){
                        evt.setCancel(true);
                        this.getView().showErrorNotification("无空闲机器人，请等待机器人空闲时再试。可前往“终端管理”查看机器人。");
                        return;
                    }
                    //无空闲机器人，提示客户是否调整计划执行时间
                    evt.setCancel(true);
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("ysq_app_sch_one_pop");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, YSQ_CLOSE_BACK_SCH));
                    this.getView().showForm(formShowParameter);
                    return;
                }
            }else{
                // Splits the chosen robots and drops empty parts; for example "A01,,A02," gives
                // [A01, A02]. At least one of them must be free.
                List<String> robots = Arrays.stream(robotSel.split(",")).filter(robot -> StringUtils.isNotEmpty(robot)).collect(Collectors.toList());
                QFilter robotsFilter = new QFilter("ysq_agent_no","in",robots);
                QFilter statusFilter = new QFilter("ysq_data_status","=", RoborDataStatusEnums.FREE.getCode());
                DynamicObjectCollection freeAgent = QueryServiceHelper.query("ysq_rpa_agent", YsqAgentConstant.selAllFileds(), new QFilter[]{robotsFilter,statusFilter});
                if(freeAgent.size() == 0){
                    evt.setCancel(true);
                    this.getView().showErrorNotification("无空闲机器人，请等待机器人空闲时再试。可前往“终端管理”查看机器人。");
                    return;
                }
            }

            //检查必填运行参数
            saveParams();
            //检查参数是否填写
            String param = getModel().getDataEntity().getString("ysq_sch_param_tag");//获取最新的参数
            // `checkSchParam` returning true means a required parameter is missing, so the run is
            // stopped. A blank tag skips the check.
            if (StringUtils.isNotBlank(param) && ScheduleServiceHelper.checkSchParam(param)) {
                evt.setCancel(true);
                this.getView().showErrorNotification("请填写好必填运行参数后再执行。");
                return;
            }
            //生成fid，将fid作为作业的唯一标识
            long fid = ID.genLongId();
            // The new id goes into `ysq_fid`; `onProgress` later loads the `ysq_rpa_job` row whose
            // id equals this value.
            getModel().setValue("ysq_fid",fid);
            String jobParam = null;
            // `getJobParamFile` rewrites the parameter JSON for this job id. Any exception is
            // reported as an expired uploaded file, and the click is cancelled.
            try {
                jobParam = ParamServiceHelper.getJobParamFile(param, fid);
            } catch (Exception e) {
                log.info("临时文件链接过期。");
                evt.setCancel(true);
                this.getView().showErrorNotification("运行参数中上传的文件已过期，请重新上传。");
                return;
            }
            getModel().setValue("ysq_sch_param_tag",jobParam);
            // Save stays disabled until `onProgress` sees the run end. The bar is stopped and the
            // log cleared before `progressStart` puts the cache back to pending, so a previous
            // run's state does not carry over.
            this.getView().setEnable(false, YSQ_BTN_SAVE);
            progressStop();
            ProgressBar progressBar = getControl(KEY_PROGRESSBAR);
            progressBar.stop();
            DynamicObjectCollection collection = getModel().getEntryEntity(ENTITY_KEY);
            collection.clear();
            this.getView().updateView(ENTITY_KEY);
            progressStart();
        }
    }

    /**
     * Continues a run after the no-free-robot pop-up returns `Boolean.TRUE`, repeating the save
     * path of `beforeClick` from parameter collection onward. Because that click was cancelled, it
     * ends by invoking the "donothing" operation itself. Any other return value, including null,
     * does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (YSQ_CLOSE_BACK_SCH.equals(closedCallBackEvent.getActionId())) {
            if(closedCallBackEvent.getReturnData() != null && (Boolean) closedCallBackEvent.getReturnData()){
                //点击确定按钮开始执行
                saveParams();
                //检查参数是否填写
                String param = getModel().getDataEntity().getString("ysq_sch_param_tag");//获取最新的参数
                // Here a missing required parameter only shows the error, because there is no
                // click left to cancel.
                if (StringUtils.isNotBlank(param) && ScheduleServiceHelper.checkSchParam(param)) {
                    this.getView().showErrorNotification("请填写好必填运行参数后再执行。");
                    return;
                }
                //生成fid，将fid作为作业的唯一标识
                long fid = ID.genLongId();
                getModel().setValue("ysq_fid",fid);
                String jobParam = null;
                try {
                    jobParam = ParamServiceHelper.getJobParamFile(param, fid);
                } catch (Exception e) {
                    log.info("临时文件链接过期。");
                    this.getView().showErrorNotification("运行参数中上传的文件已过期，请重新上传。");
                    return;
                }
                getModel().setValue("ysq_sch_param_tag",jobParam);

                this.getView().setEnable(false, YSQ_BTN_SAVE);
                progressStop();
                ProgressBar progressBar = getControl(KEY_PROGRESSBAR);
                progressBar.stop();
                DynamicObjectCollection collection = getModel().getEntryEntity(ENTITY_KEY);
                collection.clear();
                this.getView().updateView(ENTITY_KEY);
                progressStart();
                // Invoked only after the job parameters were stored in the model and the progress
                // state was reset.
                this.getView().invokeOperation("donothing");
            }
        }
    }

    /**
     * Opens related lists in new main tabs: job list opens the job list with the app id, schedule
     * list opens the schedule list with the process code and both custom params passed on. Save
     * only blanks `ysq_sch_param_tag`.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONObject appMine = (JSONObject) formShowParameter.getCustomParam("ysq_app_mine");

        // Both lists get `isAppOpen` set to "true" next to their filter values.
        if (key.equals(YSQ_BTN_JOB_LIST)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("ysq_rpa_job");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setCustomParam("appFid",appMine.getLong("id"));
            listShowParameter.setCustomParam("isAppOpen","true");
            this.getView().showForm(listShowParameter);

        } else if (key.equals(YSQ_BTN_SCH_LIST)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("ysq_process_schedule");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("app-proCode",appMine.getString("ysq_proc_code"));
            showParameter.setCustomParam("isAppOpen","true");
            showParameter.setCustomParam("ysq_rpa_process_ver",formShowParameter.getCustomParam("ysq_rpa_process_ver"));
            showParameter.setCustomParam("ysq_app_mine",formShowParameter.getCustomParam("ysq_app_mine"));
            this.getView().showForm(showParameter);

        } else if (key.endsWith(YSQ_BTN_SAVE)) {
            //提前清空参数信息，保证参数组件的一致性
            getModel().setValue("ysq_sch_param_tag","");
        }
    }

    /**
     * Closes the form only when the exit confirm returns `MessageBoxResult.Yes`; any other answer
     * keeps the form open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        //退出
        if (StringUtils.equals(YSQ_CONFIRM_BACK_EXIT, callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("close");
            }
        }
    }

    /**
     * Called on each progress-bar poll. It reloads the job by `ysq_fid`, copies its times into the
     * model, rebuilds the log, and works out the percent and text from the page cache. It also
     * refreshes job and agent caches on every call.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String progressValue = getPageCache().get(CACHE_PROPGRESS_VALUE);
        String progressIsRun = getPageCache().get(CACHE_PROGRESS_IS_RUN);
        String progressStatus = getPageCache().get(CACHE_PROPGRESS_STATUS);
        Long jobFid = (Long) getModel().getValue("ysq_fid");
        // A null `ysq_fid` or a deleted job gives a null row; the status stays null, and the check
        // near the end then stops the progress.
        DynamicObject jobObject = QueryServiceHelper.queryOne("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(), new QFilter[]{new QFilter("id", "=",jobFid)});
        String jobNo = null;
        String jobStatus = null;
        Date jobStartTime = null;
        if(jobObject != null){
            jobNo = jobObject.getString("ysq_job_no");
            jobStatus = jobObject.getString("ysq_status");
            jobStartTime = jobObject.getDate("ysq_start_time");
            getModel().setValue("ysq_job_time",jobObject.getDate("ysq_job_time"));
            getModel().setValue("ysq_start_time",jobObject.getDate("ysq_start_time"));
            getModel().setValue("ysq_end_time",jobObject.getDate("ysq_end_time"));
            //自动更新日志，10000条
            createEsToLog(jobNo,10000,0);
        }

        // On the first poll after the job turns running, a `ProgressSimulate` thread is started
        // with the request context and page id, and the cached status becomes running, so this
        // block runs once per run.
        if(RpaJobStatusEnums.PENDING.getCode().equals(progressStatus)){
            if(RpaJobStatusEnums.RUNNING.getCode().equals(jobStatus)){
                //作业开始运行，启动进度模拟线程
                ProgressSimulate myTask = new ProgressSimulate(RequestContext.get(),this.getView().getPageId());
                new Thread(myTask).start();
                this.getPageCache().put(CACHE_PROPGRESS_STATUS,RpaJobStatusEnums.RUNNING.getCode());
                if(jobObject != null){
                    String[] agentType = {RobotTypeEnums.STANDARD_ROBOT.getCode(),RobotTypeEnums.ROBOT.getCode()};
                    QFilter qFilter = new QFilter("ysq_agent_type", "in",agentType);
                    // The agent is found by the job's current robot number with hyphens removed;
                    // for example "AB-12" looks up "AB12". Its user domain is shown as the run
                    // host.
                    QFilter agentNoFilter = new QFilter("ysq_agent_no", "=",jobObject.getString("ysq_curr_robot_no").replace("-",""));
                    DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_agent", "ysq_user_domain", new QFilter[]{qFilter,agentNoFilter});
                    if(query.size() > 0){
                        Label robotName = this.getView().getControl(YSQ_RUN_AGENT);
                        robotName.setText("运行主机："+query.get(0).getString("ysq_user_domain"));
                    }
                }
            }
        }

        // A blank is-run flag means no run has started on this page yet.
        if (StringUtils.isBlank(progressIsRun)) {
            progressEvent.setProgress(0);
            progressEvent.setText("未开始");
            return;
        }

        int progress = 0;
        String text = "进行中...";
        // The percent comes from the cache value, then the rules below adjust it. Example: cached
        // "95" with a start time and is-run "true" shows 80. The same value with no start time yet
        // shows 0.
        if (StringUtils.isNotBlank(progressValue)) {
            progress = Integer.valueOf(progressValue);
        }
        //增加长时间进度条一致显示的问题
        if(progress > 80){
            // While a job is still running the bar is capped at 80.
            progress = 80;
        }

        //更新中，去创建时间
        if(jobStartTime == null){
            progress = 0;
        }

        // Is-run "false", set by `progressStop`, forces 100 and "task ended", stops the bar,
        // reloads the log and enables save again.
        if (StringUtils.equals(progressIsRun, "false")) {
            progress = 100;
            text = "任务结束";
            ProgressBar progressBar = getControl(KEY_PROGRESSBAR);
            progressBar.stop();
            createEsToLog(jobNo,10000,0);
            this.getView().setEnable(true, YSQ_BTN_SAVE);//结束后可编辑
        }
        progressEvent.setProgress(progress);
        progressEvent.setText(text);
        // These are `ItemQueueStatusEnums` codes. A job status outside pending and running, or
        // null, calls `progressStop`, so the next poll shows the finished state.
        ArrayList<String> statusList = new ArrayList<>();
        statusList.add(ItemQueueStatusEnums.PENDING.getCode());
        statusList.add(ItemQueueStatusEnums.RUNNING.getCode());
        //jobStatus为空，可能是作业删除了，一样停止操作
        if(!statusList.contains(jobStatus)){
            progressStop();
            createEsToLog(jobNo,10000,0);
        }
        //缓存刷新
        new JobStatusCacheTask().doTask();
        // The job-status cache, job-status change and agent change tasks run synchronously on
        // every poll.
        new JobStatusChangeTask().doTask();
        new AgentChangeTask().doTask();
    }

    /**
     * Starts the bar at 0 and marks the cache as running with status pending. The job times in the
     * model are cleared so `createEsToLog` does not show times from a previous run.
     */
    private void progressStart(){
        ProgressBar progressBar = getControl(KEY_PROGRESSBAR);
        progressBar.start();
        progressBar.setPercent(0, "开始执行...");
        this.getPageCache().put(CACHE_PROGRESS_IS_RUN, "true");
        this.getPageCache().put(CACHE_PROPGRESS_VALUE, "0");
        this.getPageCache().put(CACHE_PROPGRESS_STATUS, RpaJobStatusEnums.PENDING.getCode());
        getModel().setValue("ysq_job_time",null);
        getModel().setValue("ysq_start_time",null);
        getModel().setValue("ysq_end_time",null);
    }

    /**
     * Sets only is-run and value; the cached status is left as it was.
     */
    private void progressStop(){
        this.getPageCache().put(CACHE_PROGRESS_IS_RUN, "false");
        this.getPageCache().put(CACHE_PROPGRESS_VALUE, "100");
    }

    /**
     * 创建es日志到日志列表
     * @param jobNo
     */
    private void createEsToLog(String jobNo,int limit,int offset){
        // Rebuilds the log grid from scratch on each call. With a job time but no start time, it
        // shows only the waiting row. Otherwise it adds the end row if ended, then up to `limit`
        // log rows for the job from `offset`, then the start row, then the waiting row. Rows
        // appear in that order, top to bottom.
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTITY_KEY);
        rows.clear();

        EntryProp entryProp = (EntryProp)this.getModel().getDataEntityType().getProperties().get(ENTITY_KEY);
        EntryType entryType = (EntryType)entryProp.getItemType();
        //job时间
        Date jobTime = (Date) getModel().getValue("ysq_job_time");
        //开始时间
        Date startTime = (Date) getModel().getValue("ysq_start_time");
        //结束时间
        Date endTime = (Date) getModel().getValue("ysq_end_time");

        //作业未开始时，只显示等待消息
        if(jobTime != null && startTime == null){
            // Dates are shown as text in "yyyy-MM-dd HH:mm:ss".
            DynamicObject entry = new DynamicObject(entryType);
            entry.set(YSQ_LOG_DATE,DateUtils.timeStampToDate(jobTime.getTime(), "yyyy-MM-dd HH:mm:ss"));
            entry.set(YSQ_LOG_CONTENT,"任务等待机器人运行。");
            rows.add(entry);
            getModel().updateEntryCache(rows);
            this.getView().updateView(ENTITY_KEY);
            return;
        }else{
            if(endTime != null){
                //结束时间
                DynamicObject entry = new DynamicObject(entryType);
                entry.set(YSQ_LOG_DATE,DateUtils.timeStampToDate(endTime.getTime(), "yyyy-MM-dd HH:mm:ss"));
                entry.set(YSQ_LOG_CONTENT,"任务运行结束。");
                rows.add(entry);
            }
            //根据作业号获取es日志,查询条件
            LogORM logORM = LogORM.create();
            // Log rows come from `ysq_ueba_log` through `LogORM`, matched on the job number. A
            // null job number is passed to the filter as is.
            QFilter qFilter = new QFilter("ysq_job_no", "=",jobNo);
            DataSet ds = logORM.queryDataSet("ysq_ueba_log","ysq_log_time,ysq_message_tag,ysq_action",new QFilter[]{qFilter},limit,offset);
            while(ds.hasNext()) {
                Row row = ds.next();
                Timestamp timestamp = row.getTimestamp("ysq_log_time");
                String messg = row.getString("ysq_message_tag");
                String messgTime = "";
                // A row without a timestamp gets an empty date text.
                if(timestamp != null){
                    messgTime = DateUtils.timeStampToDate(timestamp.getTime(), "yyyy-MM-dd HH:mm:ss");
                }
                DynamicObject entry = new DynamicObject(entryType);
                entry.set(YSQ_LOG_DATE,messgTime);
                entry.set(YSQ_LOG_CONTENT,messg);
                rows.add(entry);
            }
            // The data set is closed once all rows are read.
            ds.close();

            //开始时间
            if(startTime != null){
                DynamicObject entry = new DynamicObject(entryType);
                entry.set(YSQ_LOG_DATE,DateUtils.timeStampToDate(startTime.getTime(), "yyyy-MM-dd HH:mm:ss"));
                entry.set(YSQ_LOG_CONTENT,"任务开始运行");
                rows.add(entry);
            }
            if(jobTime != null){
                DynamicObject entry = new DynamicObject(entryType);
                entry.set(YSQ_LOG_DATE,DateUtils.timeStampToDate(jobTime.getTime(), "yyyy-MM-dd HH:mm:ss"));
                entry.set(YSQ_LOG_CONTENT,"任务等待机器人运行。");
                rows.add(entry);
            }
            // Refreshes the entry cache and the grid so the new rows show.
            getModel().updateEntryCache(rows);
            this.getView().updateView(ENTITY_KEY);
        }
    }

    //根据属性名构建字段
    private void createFieldByParam(LoadCustomControlMetasArgs e, List<ParamsVo> paramsVos) {
        //构建容器
        FlexPanelAp headAp = ParamsUtils.createDynamicPanel(paramsVos,YSQ_PARAMS);

        // The map's id targets the existing `YSQ_PARAMS` container, and its items are the children
        // of the generated panel, so the fields are merged into that container.
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", YSQ_PARAMS);
        mapHead.put("items", headAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * Sets default values for each parameter in list order. For a file parameter the key becomes
     * the nth attachment panel key, although `setParamFile` sets nothing for files.
     */
    private void initParamsData(DynamicObject dataEntity, List<ParamsVo> fromParamsVos) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        int i = 0;
        for (ParamsVo paramsVo : fromParamsVos) {
            String key = currentUserId +"_"+paramsVo.getParamsName();
            if("file".equals(paramsVo.getParamsType())){
                i++;
                key = YSQ_ATTACHMENTPANELAP+i;
            }

            setParamFile(paramsVo, dataEntity, key);
        }
    }

    /**
     * Writes a parameter's default into the data entity. File parameters are skipped. Excel
     * parameters set one value per cell key. Select parameters also load the combo items. All
     * other types set the default value directly.
     */
    private void setParamFile(ParamsVo paramsVo, DynamicObject paramsData, String key) {
        if(paramsVo != null){
            if("file".equals(paramsVo.getParamsType())){
                return;
            }else if("excel_cell".equals(paramsVo.getParamsType()) || "excel_range".equals(paramsVo.getParamsType())){
                // Each excel cell property `key` + "_" + cell gets that cell's value from the
                // default JSON.
                String paramsDefValue = paramsVo.getParamsDefValue();
                Map<String, String> map = JSONObject.parseObject(paramsDefValue,Map.class);
                Set<Map.Entry<String, String>> entries = map.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    String entryKey = entry.getKey();
                    entryKey = key + "_" +entryKey;

                    String value = entry.getValue();
                    paramsData.set(entryKey,value);
                }
                return;
            }

        // The `ComboEdit` returned here is the one `onGetControl` creates for this key.
        if ("select".equals(paramsVo.getParamsType())) {
            ComboEdit agentCom = (ComboEdit) this.getControl(key);
            String childNode = paramsVo.getChildNode();
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(childNode)) {
                List<ComboItem> data = new ArrayList<>();
                // Combo items are the `Name` values of the child nodes, without duplicates and in
                // first-seen order; for example names A, B, A give items A and B. With a blank
                // child-node list, nothing is set.
                List<Map> nodes = JSONArray.parseArray(childNode, Map.class);
                LinkedHashSet<String> names = new LinkedHashSet<>();
                for (Map<String, String> map : nodes) {
                    String node = map.get("Name");
                    names.add(node);
                }
                for (String name : names) {
                    data.add(new ComboItem(new LocaleString(name), name));
                }
                agentCom.setComboItems(data);
                //判断是否必填
                String paramsRequired = paramsVo.getParamsRequired();
                // Only a required flag of exactly "1" counts as required.
                boolean req = false;
                if(kd.bos.dataentity.utils.StringUtils.isNotBlank(paramsRequired)){
                    req = "1".equals(paramsRequired);
                }
                // A non-required select takes its default as is. A required one takes it only when
                // it matches one of the combo names, and is otherwise left empty.
                if(!req){
                    paramsData.set(key, paramsVo.getParamsDefValue());
                }else{
                    boolean isValues = false;
                    String paramsDefValue = paramsVo.getParamsDefValue();
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(paramsDefValue)){
                        isValues = names.contains(paramsDefValue);
                    }
                    if(isValues){
                        paramsData.set(key, paramsVo.getParamsDefValue());
                    }
                }
            }
        }
        else {
            // Checkbox, text and other types take the default value string.
            paramsData.set(key, paramsVo.getParamsDefValue());
        }
        }
    }

    /**
     * Fills the nth file panel with the first attachment stored on the `ysq_process_schedule`
     * record given by the `id` custom param, under the parameter's name. This happens only when
     * the parameter has a non-null default value.
     */
    private void setFile(List<ParamsVo> paramsVos) {
        int fileIndex = 0;
        for (ParamsVo paramsVo : paramsVos) {
            if ("file".equals(paramsVo.getParamsType())) {
                fileIndex++;
                AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(YSQ_ATTACHMENTPANELAP+fileIndex);
                Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
                if (null != paramsVo.getParamsDefValue()) {
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_process_schedule", id, paramsVo.getParamsName());
                    if (attachments.size() > 0) {
                        // The first attachment's `fattachmentpanel` is set to the slot key before
                        // upload, tying it to that panel.
                        attachments.get(0).put("fattachmentpanel", YSQ_ATTACHMENTPANELAP+fileIndex);
                        attachmentPanel.upload(attachments);
                    }
                }
            }
        }
    }

    /**
     * 机器人、调度机关联关系
     *
     * @param childIds
     */
    private void bindAgent(List<Long> childIds) {
        //【机器人】信息
        LicenseVO licenseVO = LicenseUtils.licenseNums();
        // The license counts decide whether the robot choice is shown at all.
        Integer robotLicTotal = licenseVO.getRobots();
        Integer cRobotLicTotal = licenseVO.getCsRobot();
        // With exactly one client robot license and no robot licenses, the robot section is hidden
        // and the combo is not filled.
        if(cRobotLicTotal == 1 && robotLicTotal == 0){
            //隐藏机器人信息
            this.getView().setVisible(false, YSQ_FLEXPANELAP2);
        }else{
            ComboEdit agentCom = this.getControl("ysq_robots_sel");
            List<ComboItem> data = new ArrayList<>();
            // Offers plain robots that belong to the given orgs, plus every standard robot
            // whatever its org. This is built as (type robot AND org in childIds) OR type
            // standardRobot.
            QFilter robotFilter = new QFilter("ysq_agent_type", "=", "robot");
            //查询标准机器人
            QFilter standRobotFilter = new QFilter("ysq_agent_type", "=", "standardRobot");
            // The org filter is added to the robot filter before the standard-robot filter is
            // OR-ed in, so it limits only plain robots.
            robotFilter.and(new QFilter("org", "in", childIds));
            robotFilter.or(standRobotFilter);
            QFilter[] agentFilters = new QFilter[]{robotFilter};
            String field = "ysq_agent_alias,ysq_agent_no";
            DynamicObject[] processList = BusinessDataServiceHelper.load("ysq_rpa_agent", field, agentFilters);
            for (DynamicObject dynamicObject : processList) {
                Object code = dynamicObject.get("ysq_agent_no");
                Object name = dynamicObject.get("ysq_agent_alias");
                // Each item shows the agent alias and stores the agent number; `beforeClick` later
                // matches these numbers against `ysq_agent_no`.
                data.add(new ComboItem(new LocaleString(name.toString()), code.toString()));
            }
            agentCom.setComboItems(data);
        }
    }

    /**
     * Registers one property for each field key that `onGetControl`, `setParamFile` and
     * `saveParams` use. Checkbox gives a `BooleanProp`, select a `ComboProp`, excel one `TextProp`
     * per cell and any other non-file type a `TextProp`. These key rules must stay in step with
     * those methods.
     */
    private void registDynamicProps(MainEntityType newMainType) {
        //回显数据
        List<ParamsVo> fromParamsVo = null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> initData = formShowParameter.getCustomParams();
        if (initData != null) {
            JSONObject proVer = JSONObject.parseObject(initData.get(YSQ_RPA_PROCESS_VER).toString());
            Object paramObj = proVer.get("ysq_param_tag");
            if (paramObj != null) {
                String param = paramObj.toString();
                fromParamsVo = IsearchFileUtils.analysisParam(param);
            }
        }
        // No parameters, or no custom params, registers nothing.
        if (CollectionUtils.isNotEmpty(fromParamsVo)) {
            long currentUserId = UserServiceHelper.getCurrentUserId();

            for (ParamsVo paramsVo : fromParamsVo) {
                String paramsType = paramsVo.getParamsType();
                String key = currentUserId + "_" + paramsVo.getParamsName();

                // File parameters get no property, because their values live in the attachment
                // panels.
                if ("file".equals(paramsType)) {
                    continue;
                }
                if ("checkbox".equals(paramsType)) {
                    BooleanProp booleanProp = new BooleanProp();
                    booleanProp.setName(key);
                    // `setDbIgnore(true)` keeps these per-user fields out of storage, so they live
                    // only in the form's model.
                    booleanProp.setDbIgnore(true);
                    booleanProp.setAlias("");
                    newMainType.registerSimpleProperty(booleanProp);
                    continue;
                }
                if ("select".equals(paramsType)) {
                    ComboProp comboProp = new ComboProp();
                    comboProp.setName(key);
                    // 设置该自定义属性不需要进行持久物理化
                    comboProp.setDbIgnore(true);
                    // 设置控件别名，可以在这里设置也可以不设置
                    comboProp.setAlias("");
                    newMainType.registerSimpleProperty(comboProp);
                    continue;
                }
                // The cell keys come from the excel default JSON, as in `onGetControl`; a default
                // that does not parse into a map would fail here.
                if("excel_cell".equals(paramsType) || "excel_range".equals(paramsType)) {
                    String paramsDefValue = paramsVo.getParamsDefValue();
                    Map<String, String> map = JSONObject.parseObject(paramsDefValue,Map.class);

                    Set<Map.Entry<String, String>> entries = map.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        String entryKey = entry.getKey();
                        entryKey = key + "_" +entryKey;

                        TextProp textProp1 = new TextProp();
                        textProp1.setName(entryKey);
                        textProp1.setDisplayName(new LocaleString("自动文本1"));
                        textProp1.setDbIgnore(true);
                        textProp1.setAlias("");
                        newMainType.registerSimpleProperty(textProp1);
                    }
                    continue;
                }

                // Every remaining type is stored as text.
                TextProp textProp1 = new TextProp();
                textProp1.setName(key);
                textProp1.setDisplayName(new LocaleString("自动文本1"));
                textProp1.setDbIgnore(true);
                textProp1.setAlias("");
                newMainType.registerSimpleProperty(textProp1);
            }
        }
    }

    /**
     * Builds the run parameters from the current inputs. Each parameter becomes a map of its
     * metadata plus `Value`, and the list is written as a JSON array into `ysq_sch_param_tag`.
     * With no parameters the tag is left unchanged.
     */
    private void saveParams() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONObject procVer = (JSONObject) formShowParameter.getCustomParam("ysq_rpa_process_ver");
        String procParam = procVer.getString("ysq_param_tag");
        List<ParamsVo> fromParamsVo = IsearchFileUtils.analysisParam(procParam);
        long currentUserId = UserServiceHelper.getCurrentUserId();
        ArrayList<Map<String, Object>> maps = new ArrayList<>();
        // `fileIndex` numbers file parameters in list order, matching the slots shown in
        // `beforeBindData`.
        if (CollectionUtils.isNotEmpty(fromParamsVo)) {
            int fileIndex = 0;
            for (ParamsVo paramsVo : fromParamsVo) {
                Map<String, Object> map = new HashMap<>();
                map.put("Name", paramsVo.getParamsName());
                map.put("Type", paramsVo.getParamsType());
                map.put("Desc", paramsVo.getParamsDesc());
                map.put("Help", paramsVo.getParamsHelp());
                map.put("IsEmpty", paramsVo.getParamsRequired());
                map.put("FileExtName", paramsVo.getFileExtName());
                map.put("ItemPos", paramsVo.getItemPos());
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(paramsVo.getChildNode())) {
                    JSONArray jsonArray = JSONArray.parseArray(paramsVo.getChildNode());
                    map.put("ChildNode", jsonArray);
                } else {
                    map.put("ChildNode", "");
                }
                String paramsName = currentUserId + "_" + paramsVo.getParamsName();
                // For a file, `Value` is the first attachment's URL and `FileExtName` is replaced
                // by that file's name. An empty panel sets both to "".
                if ("file".equals(paramsVo.getParamsType())) {
                    fileIndex++;
                    AttachmentPanel panel = (AttachmentPanel) this.getControl(YSQ_ATTACHMENTPANELAP+fileIndex);
                    List<Map<String, Object>> files = panel.getAttachmentData();
                    // Only the first uploaded attachment of a panel is used.
                    if (files.size() > 0) {
                        String url = files.get(0).get("url").toString();
                        String name = files.get(0).get("name").toString();
                        map.put("Value", url);
                        map.put("FileExtName", name);
                    }else{
                        map.put("Value","");
                        map.put("FileExtName","");
                    }
                } else if("excel_cell".equals(paramsVo.getParamsType())|| "excel_range".equals(paramsVo.getParamsType())){
                    // For excel parameters the default map is reused: each cell's value is
                    // replaced by what the user entered in `key` + "_" + cell, and the whole map
                    // becomes `Value`.
                    String paramsDefValue = paramsVo.getParamsDefValue();
                    Map<String, String> execlMap = JSONObject.parseObject(paramsDefValue,Map.class);
                    Set<Map.Entry<String, String>> entries = execlMap.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        String key = entry.getKey();
                        key = paramsName + "_"+key;

                        String paramValue = dataEntity.getString(key);
                        execlMap.put(entry.getKey(),paramValue);
                    }
                    map.put("Value",execlMap);
                } else {
                    String paramValue = dataEntity.getString(paramsName);
                    map.put("Value", paramValue);
                }
                maps.add(map);
            }
            // The model's `ysq_sch_param_tag` now holds this JSON, which `beforeClick` and
            // `closedCallBack` read right after calling this method.
            getModel().getDataEntity().set("ysq_sch_param_tag", JSON.toJSONString(maps));
        }
    }

}
