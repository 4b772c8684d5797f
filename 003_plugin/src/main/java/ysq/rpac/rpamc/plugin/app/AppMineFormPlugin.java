/*
 * Builds the detail page for one of the user's own apps. beforeBindData fills the name and
 * start-time labels from the bound record. It hides the download button and warns while the status
 * is noActivated. It builds help labels and "more content" hyperlinks from a JSON field, and adds
 * an "update" tag when the app center version is higher than the record's version. Clicks on the
 * tbmain toolbar go first through beforeItemClick, which can cancel them. itemClick then opens
 * schedule, job or import pages, or downloads the package. The schedule pages return a boolean
 * through closedCallBack, which picks the notification shown.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.model.LicenseVO;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.common.utils.StringUtil;

public class AppMineFormPlugin extends AbstractFormPlugin {
    /**
     * Parent id given to the tag labels that beforeBindData creates, and the key of the container
     * that receives them.
     */
    private static final String YSQ_FLEX_TITLE = "ysq_flex_title";

    /**
     * The three toolbar keys below are matched with endsWith in both click handlers, so any item
     * key ending with one of these strings takes that branch.
     */
    private static final String YSQ_BTN_SCHEDULE = "ysq_btn_schedule";
    private static final String YSQ_BTN_SCH_ONE = "ysq_btn_sch_one";
    private static final String YSQ_BTN_JOB = "ysq_btn_job";
    private static final String YSQ_LABEL_APP_NAME = "ysq_label_app_name";
    private static final String YSQ_LABEL_START_TIME = "ysq_label_start_time";

    private static final String YSQ_LABEL_END_TIME="ysq_label_end_time";

    private static final String YSQ_LABEL_APP_LIC_YES = "ysq_label_app_lic_yes";
    private static final String YSQ_LABEL_APP_LIC_NO = "ysq_label_app_lic_no";
    private static final String YSQ_TABPAGEAP_CHARACTER = "ysq_tabpageap_character";
    /**
     * Action ids for the two schedule forms' close callbacks; closedCallBack compares them to tell
     * which form closed.
     */
    private static final String YSQ_CLOSE_BACK_SCH = "ysq_close_back_sch";
    private static final String YSQ_CLOSE_BACK_SCH_ONE = "ysq_close_back_sch_one";

    private static final String YSQ_LABEL_CURRENT_VERSION = "ysq_label_current_version";
    private static final String YSQ_LABEL_LAST_VERSION = "ysq_label_last_version";
    /**
     * The import and download keys, unlike the schedule and job keys, are matched with equals in
     * itemClick.
     */
    private static final String YSQ_IMPORT_APP = "ysq_import_app";
    private static final String YSQ_DOWN_APP = "ysq_down_app";

    private static final String YSQ_FLEX_CHAR = "ysq_flex_char_mine";
    private static final String YSQ_FLEX_NOTE = "ysq_flex_note_mine";
    private static final String YSQ_FLEX_SCOPE = "ysq_flex_scope_mine";

    private static final String YSQ_HYPER_APP = "ysq_hyper_app";
    private static final String YSQ_HYPER_IPKG = "ysq_hyper_ipkg";
    private static final String YSQ_HYPER_ROOBOT = "ysq_hyper_roobot";

    /**
     * Runs before the record's values are bound to the view, so labels and generated controls set
     * up here show on the first render.
     */
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);

        IDataModel model = this.getModel();
        model.getValue("ysq_app_label");
        Object appName = model.getValue("ysq_app_name");
        model.getValue("ysq_last_version");
        model.getValue("ysq_dev_com_name");
        Object appHelp = model.getValue("ysq_app_use_help_tag");
        Object status = model.getValue("ysq_status");
        Object procCode = model.getValue("ysq_proc_code");
        Object lastVersion = model.getValue("ysq_last_version");
        model.getValue("ysq_app_price");
        Object createTime = model.getValue("createtime");


        // A status of noActivated means the app package has not been imported; only that status
        // hides the download button here.
        if (ObjectUtils.isNotEmpty(status)) {
            String statusStr = status.toString();
            if ("noActivated".equals(statusStr)){
                // Hiding the button covers the form's first display; beforeItemClick still blocks
                // the download key on its own if the click arrives.
                this.getView().setVisible(false, new String[]{"ysq_down_app"});
                this.getView().showTipNotification("应用未导入，请查看“更多内容”下载应用包并导入。");
            }

        }


        if (ObjectUtils.isNotEmpty(appName)) {
            Label label = (Label) this.getView().getControl("ysq_label_app_name");
            label.setText(appName.toString());
        }

        // Expects the text form of createtime to have at least ten characters, since
        // substring(0,10) keeps only its leading date part for the label.
        if (ObjectUtils.isNotEmpty(createTime)) {
            String launchDate = String.valueOf(createTime);
            Label label1 = (Label) this.getView().getControl("ysq_label_start_time");
            label1.setText("启用时间："+launchDate.substring(0,10));
        }

        // Only null is filtered here; initAppDetails itself returns early for blank or
        // non-JSON-object text.
        if (appHelp != null) {
            this.initAppDetails(appHelp.toString());
        }


        Container titleContainer = (Container)this.getView().getControl("ysq_flex_title");
        // titleItems collects the control metadata maps to add to the title container; labelList
        // holds the tag texts, one generated label per entry.
        ArrayList<Map<String,Object>> titleItems = new ArrayList();
        ArrayList<String> labelList=new ArrayList();


        // Both the proc code and the record's version are needed: the first finds the app center
        // row, the second is what that row's version is compared against.
        if (ObjectUtils.isNotEmpty(procCode)&&ObjectUtils.isNotEmpty(lastVersion)){
            String procCodeStr = procCode.toString();
            String lastVerStr = lastVersion.toString();

            QFilter qFilter = new QFilter("ysq_proc_code","=",procCodeStr);
            // queryOne can return null when the app center has no row for this proc code. In that
            // case the app center version is treated as empty.
            DynamicObject appCenterDO = QueryServiceHelper.queryOne("ysq_app_center", "ysq_last_version", new QFilter[]{qFilter});
            String appCenterVer = appCenterDO == null ? null : appCenterDO.getString("ysq_last_version");

            if (StringUtils.isNotEmpty(appCenterVer)){

                // compare returns 1 only when the app center version is higher, e.g. "1.2.0"
                // against "1.1.9": the first parts are equal, then 2 > 1 gives 1, so the "有更新" tag
                // is added.
                int compare = compare(appCenterVer, lastVerStr);
                if (compare==1){
                    labelList.add("有更新");

                }
                // The current version label is set only when the app center has a non-empty
                // version; otherwise it keeps its design-time text.
                Label currentVersionLabel = (Label) this.getView().getControl("ysq_label_current_version");
                currentVersionLabel.setText("当前版本："+lastVerStr );
            }

        }

        // Removes label0 to labelN-1 before re-adding them, so a second bind does not add controls
        // with duplicate keys; only as many keys as the current list holds are removed.
        for (int i=0 ;i<labelList.size();i++) {
            titleContainer.deleteControls(new String[]{"label" + i});
        }
        // Each tag becomes a LabelAp with key "label" + index, parented to the title container,
        // with 20px left margin, 8px side padding and a 9px corner radius.
        for (int i=0 ;i<labelList.size();i++){
            LabelAp labelAp = new LabelAp();
            labelAp.setId("label"+ i);
            labelAp.setKey("label"+ i);
            labelAp.setName(new LocaleString(labelList.get(i)));
            labelAp.setParentId(YSQ_FLEX_TITLE);

            // Any style already on the LabelAp is reused, and a new one is made only when there is
            // none.
            Style style = labelAp.getStyle();
            if (style == null) {
                style = new Style();
            }
            Margin margin = new Margin();
            margin.setLeft("20px");
            style.setMargin(margin);

            Padding padding = new Padding();
            padding.setLeft("8px");
            padding.setRight("8px");
            style.setPadding(padding);
            Border border = new Border();
            border.setLeft("5px");
            border.setRight("5px");
            border.setTop("2px");
            border.setBottom("2px");
            style.setBorder(border);
            labelAp.setStyle(style);

            // The colours follow the tag text: "有效" gets label style "2", blue text on white and a
            // 15px height; "有更新" gets white on orange; any other text gets white on blue.
            if (StringUtils.equals("有效", labelList.get(i))) {
                labelAp.setLabelStyle("2");
                labelAp.setForeColor("#108EE9");
                labelAp.setBackColor("#ffffff");
                labelAp.setHeight(new LocaleString("15px"));
            } else if (StringUtils.equals("有更新", labelList.get(i))) {
                labelAp.setForeColor("#ffffff");
                labelAp.setBackColor("#f59a23");
            } else {
                labelAp.setForeColor("#ffffff");
                labelAp.setBackColor("#108EE9");
            }
            labelAp.setRadius("9px");

            titleItems.add(labelAp.createControl());
        }


        // All generated tags are added in one call after the loop, in labelList order.
        titleContainer.addControls(titleItems);


    }


    @Override
    public void registerListener(EventObject e) {
        // The item click listener on tbmain is what makes the platform call beforeItemClick and
        // itemClick below.
        super.registerListener(e);
        // 注册工具条监听
        this.addItemClickListeners(new String[]{"tbmain"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only the schedule, single-schedule and download keys are checked; cancelling the event
        // stops itemClick from running for that click.
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.endsWith(YSQ_BTN_SCHEDULE)||itemKey.endsWith(YSQ_BTN_SCH_ONE)||itemKey.endsWith(YSQ_DOWN_APP)){
            // Calls toString on both values, so ysq_status and ysq_proc_code must be non-null on
            // the model when one of these buttons is clicked.
            String appStatus = this.getModel().getValue("ysq_status").toString();
            String appProcCode = this.getModel().getValue("ysq_proc_code").toString();
            if ("noActivated".equals(appStatus)){
                this.getView().showTipNotification("请先导入应用。");
                evt.setCancel(true);
            }else {
                // Checks run in order: not imported, then the app license by proc code, then the
                // license counts; the first failure shows its notice and cancels.
                if (!LicenseUtils.checkStdAppLicense(appProcCode)){
                    this.getView().showTipNotification("应用已过期。");
                    evt.setCancel(true);
                }else {
                    // The click is cancelled only when both robots and stdApps equal 0; a null
                    // count fails the equals test, so the click goes on.
                    LicenseVO licenseVO = LicenseUtils.licenseNums();
                    Integer robots = licenseVO.getRobots();
                    Integer stdApps = licenseVO.getStdApps();

                    // Integer.equals compares the number, so a boxed 0 from the license object
                    // matches here.
                    Integer zero = new Integer(0);
                    if(zero.equals(robots) && zero.equals(stdApps)){
                        this.getView().showTipNotification("无机器人许可。请先购买机器人许可并安装程序后使用。");
                        evt.setCancel(true);
                    }
                }

            }


        }


    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        // The record is loaded again by id so the proc code comes from stored data; if the row was
        // deleted, appMine is null and procCode stays null.
        DynamicObject dataEntity = this.getModel().getDataEntity();

        long id = dataEntity.getLong("id");
        DynamicObject appMine = BusinessDataServiceHelper.loadSingle(id, "ysq_app_mine");
        String procCode = null;
        if (appMine!=null){
            procCode= appMine.getString("ysq_proc_code");
        }

        // If schedule rows already exist for the proc code, the schedule list opens with the proc
        // code and an isAppOpen flag as custom params; otherwise the app schedule form opens to
        // create one.
        if (itemKey.endsWith(YSQ_BTN_SCHEDULE)) {
            if (StringUtils.isNotBlank(procCode)){
                QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
                if (QueryServiceHelper.exists("ysq_process_schedule", new QFilter[]{procCodeFilter})) {
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("ysq_process_schedule");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("app-proCode",procCode);
                    showParameter.setCustomParam("isAppOpen","true");
                    this.getView().showForm(showParameter);
                }else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("ysq_app_schedule");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, YSQ_CLOSE_BACK_SCH));
                    formShowParameter.setCustomParam("appFid",id+"");
                    // queryOne may give null when no process version row matches, and that null is
                    // then passed on as the parameter value.
                    formShowParameter.setCustomParam("ysq_rpa_process_ver", QueryServiceHelper.queryOne("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{procCodeFilter}));
                    formShowParameter.setCustomParam("ysq_app_mine", appMine);
                    this.getView().showForm(formShowParameter);
                }

            }else {
                // A blank proc code here means the reload by id found no record or it had no proc
                // code.
                this.getView().showTipNotification("数据已不存在，请刷新页面。");
            }


        }else if (itemKey.endsWith(YSQ_BTN_SCH_ONE)){
            // Opens the single-run form with no existence check on procCode, so its version query
            // runs even when procCode is null.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ysq_app_schedule_one");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, YSQ_CLOSE_BACK_SCH_ONE));
            formShowParameter.setCustomParam("appFid",id+"");
            formShowParameter.setCustomParam("ysq_rpa_process_ver", QueryServiceHelper.queryOne("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{new QFilter("ysq_proc_code", "=", procCode)}));
            formShowParameter.setCustomParam("ysq_app_mine", appMine);
            this.getView().showForm(formShowParameter);
        }else if (itemKey.endsWith(YSQ_BTN_JOB)){
            // The job list gets the record id and the isAppOpen flag as custom params.
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("ysq_rpa_job");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setCustomParam("appFid",id+"");
            listShowParameter.setCustomParam("isAppOpen","true");
            this.getView().showForm(listShowParameter);
        }else if (itemKey.equals(YSQ_IMPORT_APP)){
                // Import reads the proc code from the view model, not from the reloaded record.
                String appProcCode = this.getModel().getValue("ysq_proc_code").toString();
                importRouter(appProcCode);
        }else if (itemKey.equals(YSQ_DOWN_APP)){

            String appProcCode = this.getModel().getValue("ysq_proc_code").toString();
            QFilter procFilter = new QFilter("ysq_proc_code", "=", appProcCode);
            // Expects a process row for the proc code with at least one attachment in
            // attachmentpanel; only the first attachment's url is downloaded.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("ysq_rpa_process", YsqProcessConstant.selAllFileds(), new QFilter[]{procFilter});
            String processId = dynamicObject.getString("id");
            List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments("ysq_rpa_process", processId, "attachmentpanel");
             String path = attachmentpanel.get(0).get("url").toString();
            this.getView().download(path);


        }


    }

    /**
     * Opens the import form in a new main tab with the proc code as its only custom parameter, and
     * registers no close callback.
     */
    private void importRouter(String appProcCode){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ysq_app_mine_import");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("procCode",appProcCode);
        this.getView().showForm(showParameter);


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Return data is cast to boolean; true shows success, false shows the no-robot notice for
        // six seconds, and null (closed without a value) shows nothing.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), YSQ_CLOSE_BACK_SCH) && (null != closedCallBackEvent.getReturnData()) ){
            boolean returnData = (boolean) closedCallBackEvent.getReturnData();
            if (returnData){
                this.getView().showSuccessNotification("操作成功。");
            }else {
                this.getView().showTipNotification("无可用机器人，请前往“终端管理”检查机器人状态或下载机器人客户端。", 6000);
            }

        }

        // Same handling as the callback above, for the single-run schedule form.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), YSQ_CLOSE_BACK_SCH_ONE) && (null != closedCallBackEvent.getReturnData()) ){
            boolean returnData = (boolean) closedCallBackEvent.getReturnData();
            if (returnData){
                this.getView().showSuccessNotification("操作成功。");
            }else {
                this.getView().showTipNotification("无可用机器人，请前往“终端管理”检查机器人状态或下载机器人客户端。", 6000);
            }
        }

    }

    /**
     * 对比版本
     *
     * @param version1 版本一
     * @param version2 版本二
     * @return int
     */
    public static int compare(String version1, String version2) {
        // Characters other than digits and dots are removed, each dotted part is parsed, and the
        // shorter list is padded with zeros before comparing part by part, e.g. "v1.2" against
        // "1.2.0" becomes [1,2,0] against [1,2,0] and returns 0. A null or digit-free version, or
        // a part left empty as in "1..2", makes Integer.parseInt throw NumberFormatException.
        version1 = version1 == null ? "" : version1.replaceAll("[^\\d\\.]+", "");
        version2 = version2 == null ? "" : version2.replaceAll("[^\\d\\.]+", "");
        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");
        List<Integer> version1List = new ArrayList<>();
        List<Integer> version2List = new ArrayList<>();
        for (int i = 0; i < version1Array.length; i++) {
            version1List.add(Integer.parseInt(version1Array[i]));
        }
        for (int i = 0; i < version2Array.length; i++) {
            version2List.add(Integer.parseInt(version2Array[i]));
        }
        int maxSize = version1List.size() > version2List.size() ? version1List.size() : version2List.size();
        while (version1List.size() < maxSize) {
            version1List.add(0);
        }
        while (version2List.size() < maxSize) {
            version2List.add(0);
        }
        for (int i = 0; i < maxSize; i++) {
            if (version1List.get(i) > version2List.get(i)) {
                return 1;
            } else if (version1List.get(i) < version2List.get(i)){
                return -1;
            }
        }
        return 0;
    }


    /**
     * 初始化
     *
     * @param appUseHelper 应用使用简介
     */
    private void initAppDetails(String appUseHelper) {
        // Expects a JSON object with appCharacter holding main and note arrays, plus appScope and
        // appMore arrays; if any of these keys is missing, a later call is made on null.
        if (StringUtils.isBlank(appUseHelper) || !StringUtil.isJsonObject(appUseHelper)) {
            return;
        }

        JSONObject jsonObject = JSON.parseObject(appUseHelper);
        JSONObject appCharacter = jsonObject.getJSONObject("appCharacter");
        JSONArray appScope = jsonObject.getJSONArray("appScope");
        JSONArray appMore = jsonObject.getJSONArray("appMore");

        JSONArray main = appCharacter.getJSONArray("main");
        JSONArray note = appCharacter.getJSONArray("note");

        Object[] appCharMainArray = main.stream().toArray();
        Object[] appCharNoteArray = note.stream().toArray();
        Object[] appScopeArray = appScope.stream().toArray();

        // Each array becomes grey labels in its own container, keyed by prefix plus index, with
        // 13px text for features and scope and 12px for notes.
        this.loadLabel("label_char_main", "ysq_flex_char_mine", appCharMainArray, 13);
        this.loadLabel("label_char_note", "ysq_flex_note_mine", appCharNoteArray, 12);
        this.loadLabel("label_scope", "ysq_flex_scope_mine", appScopeArray, 13);

        // 更多内容
        for (int i = 0; i < appMore.size(); i++) {
            JSONObject appMoreJSONObject = appMore.getJSONObject(i);
            String moreId = appMoreJSONObject.getString("id");
            String moreName = appMoreJSONObject.getString("name");
            String moreHref = appMoreJSONObject.getString("href");
            this.loadHyperlink(moreId, moreName, moreHref);
        }
    }

    /**
     * 单个超链接处理
     */
    private void loadHyperlink(String hyperLinkId,String name,String href){
        // The url is set on the control, but the text is changed through updateControlMetadata
        // with a "text" LocaleString entry.
        Hyperlink ysqHyper = this.getControl(hyperLinkId);
        ysqHyper.setUrl(href);
        HashMap<String, Object> map = new HashMap();
        map.put("text", new LocaleString(name));
        this.getView().updateControlMetadata(hyperLinkId,map);

    }


    /**
     * 标签处理
     */
    private void loadLabel(String labelKey,String flexId,Object[] dataArray,int fontSize){
        // Uses the same delete-then-add steps as the title tags: existing labelKey + index
        // controls are removed first so rebinding does not duplicate keys, then one label per
        // array element is added with 22px left and 5px vertical padding.
        Container container = (Container)this.getView().getControl(flexId);
        ArrayList<Map<String,Object>> charLabelItems = new ArrayList();

        for (int i=0 ;i<dataArray.length;i++) {
            container.deleteControls(new String[]{labelKey + i});
        }
        for (int i=0 ;i<dataArray.length;i++){
            LabelAp labelAp = new LabelAp();
            labelAp.setId(labelKey+ i);
            labelAp.setKey(labelKey+ i);
            labelAp.setName(new LocaleString(dataArray[i].toString()));
            labelAp.setParentId(flexId);
            labelAp.setFontSize(fontSize);
            labelAp.setForeColor("#aaaaaa");

            Style style = labelAp.getStyle();
            if (style == null) {
                style = new Style();
            }
            Padding padding = new Padding();
            padding.setLeft("22px");
            padding.setTop("5px");
            padding.setBottom("5px");
            style.setPadding(padding);
            labelAp.setStyle(style);

            charLabelItems.add(labelAp.createControl());
        }
        container.addControls(charLabelItems);
    }

}
