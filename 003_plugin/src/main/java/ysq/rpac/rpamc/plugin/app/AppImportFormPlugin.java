/*
 * Validates and stores an uploaded RPA standard application package on an import form. A click on
 * the save button goes through beforeClick to checkData, which runs a chain of checks against the
 * parsed package info and existing records, and cancels the click at the first failure. If a
 * standard process with the same code already exists, the save waits for the user's confirmation
 * in confirmCallBack. Otherwise saveFile runs at once and click closes the form. saveFile moves
 * the package into the file service and re-attaches parameter files. The success flag field, set
 * just before closing, decides in beforeClosed whether the parent receives true or the parameter
 * file JSON.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAppCenterConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.model.dto.ParamDTO;
import ysq.rpac.rpamc.common.utils.IpkgUtils;
import ysq.rpac.rpamc.common.utils.KdPageUtils;
import ysq.rpac.rpamc.common.utils.StringUtil;

/**
 * 应用导入
 */
public class AppImportFormPlugin extends AbstractFormPlugin {


    /**
     * Written to only at debug level, when loading an existing process fails.
     */
    private static Log log = LogFactory.getLog(AppImportFormPlugin.class);
    /**
     * 保存按钮
     */
    private static final String YSQ_BTN_SAVE = "ysq_btn_save";
    /**
     * 退出按钮
     */
    private static final String  YSQ_BUT_EXIT = "ysq_but_exit";
    /**
     * Key of the attachment panel; only its first entry is treated as the package.
     */
    private static final String YSQ_ATTACHMENTPANELAP = "ysq_attachmentpanelap";
    /**
     * Callback id of the overwrite confirmation; on Yes, confirmCallBack performs the deferred
     * save.
     */
    private static final String KEY_PROCESS_DEIT_CHICK = "KEY_PROCESS_DEIT_CHICK";

    // 标准应用数据
    private static final String YSQ_APP_INFOS = "ysq_app_infos";
    private static final String YSQ_APP_EXTE_INFOS = "ysq_app_exte_infos";
    /**
     * Model field holding the JSON parsed from the package; checkData treats a blank value as an
     * invalid package.
     */
    private static final String YSQ_IPKG_INFO_TAG = "ysq_ipkg_info_tag";
    /**
     * Action id checked in closedCallBack together with non-null return data.
     */
    public static final String YSQ_CLOSEBACK_AGREE ="ysq_closeback_agree";
    /**
     * Callback id of the discard-changes confirmation raised by the exit button.
     */
    public static final String YSQ_CLOSEBACK_EXIT ="ysq_closeback_exit";
    // 文件全路径
    private static final String YSQ_FILE_PATH_LIST = "ysq_file_path_list";

    /**
     * Model field with the id of the app_mine record whose attachments saveFile replaces; it is
     * cast to long, so it must hold a value before saving.
     */
    private static final String YSQ_APP_MINE_ID = "ysq_app_mine_id";


    /**
     * 是否保存成功标识
     */
    private static final String YSQ_IS_SAVE_SUCC = "ysq_is_save_succ";

    /**
     * Both buttons need click listeners, otherwise beforeClick and click are never raised for
     * them.
     */
    @Override
    public void registerListener(EventObject e) {
        Button button = (Button) this.getView().getControl(YSQ_BTN_SAVE);
        button.addClickListener(this);

        Button exitButton = (Button) this.getView().getControl(YSQ_BUT_EXIT);
        exitButton.addClickListener(this);

    }


    /**
     * Keys are matched by suffix, so any control key ending in a button key is routed here.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.endsWith(YSQ_BTN_SAVE)) {
            checkData(control, evt);
            return;
        }
        if (key.endsWith(YSQ_BUT_EXIT)){

            AttachmentPanel panel = (AttachmentPanel) this.getControl(YSQ_ATTACHMENTPANELAP);
            List<Map<String, Object>> attachmentData = panel.getAttachmentData();

            // With an empty panel nothing is cancelled and exit proceeds; with attachments the
            // exit is held until the user confirms.
            if(attachmentData.size() != 0) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(YSQ_CLOSEBACK_EXIT,this);
                getView().showConfirm("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些修改。", MessageBoxOptions.OKCancel, confirmCallBackListener);
                evt.setCancel(true);
            }
        }
    }

    /**
     * Reached for save only when checkData did not cancel, meaning the package was already stored
     * directly, so the flag is set and the form is closed.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.endsWith(YSQ_BTN_SAVE)) {
            // 刷新数据包是否保存成功标识
            getModel().setValue(YSQ_IS_SAVE_SUCC,"true");
            this.getView().close();
        }
    }

    /**
     * Only reacts to the agree action id and ignores a child close that returned null.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (YSQ_CLOSEBACK_AGREE.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            this.getView().invokeOperation("donothing");
        }
    }


    /**
     * Handles the overwrite and exit confirmations, told apart by callback id; any other result
     * leaves the form open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(KEY_PROCESS_DEIT_CHICK,callBackId)){
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                // Repeats the direct-save path of checkData and click: store the file, set the
                // success flag, close.
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // 流程文件对象
                AttachmentPanel panel = (AttachmentPanel) this.getControl(YSQ_ATTACHMENTPANELAP);
                // 流程文件集合
                List<Map<String, Object>> files = panel.getAttachmentData();
                saveFile(files,dataEntity);

                this.getView().invokeOperation("donothing");
                // 刷新数据包是否保存成功标识
                getModel().setValue(YSQ_IS_SAVE_SUCC,"true");
                this.getView().close();
            }
        }

        // Closing here leaves the success flag unset, so beforeClosed hands the parent the
        // parameter file JSON instead of true.
        if(StringUtils.equals(YSQ_CLOSEBACK_EXIT,callBackId)){
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                this.getView().invokeOperation("close");
            }
        }
    }


    /**
     * The parent receives Boolean true after a save; otherwise it gets the raw JSON string, which
     * may be null.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String isSaveSucc = (String) getModel().getValue(YSQ_IS_SAVE_SUCC);
        String paramDTOJson = (String) getModel().getValue(YSQ_FILE_PATH_LIST);
        if(StringUtils.equals(isSaveSucc,"true")){
            this.getView().returnDataToParent(true);
        }
        else{
            this.getView().returnDataToParent(paramDTOJson);
        }
    }

    /**
     * 保存数据校验
     */
     private void checkData(Control control, BeforeClickEvent evt) {
         // The entity is modified in place, so the fields set below are visible to saveFile and to
         // the later save.
         FormDataModel model = (FormDataModel) control.getModel();
         DynamicObject dynamicObject = model.getDataEntity();

         // 流程文件对象
         AttachmentPanel panel = (AttachmentPanel) this.getControl(YSQ_ATTACHMENTPANELAP);

         // The start-up flag is reset to false on every save attempt, even one that fails
         // validation.
         dynamicObject.set("ysq_is_start_up",false);

         // 取ipkg解析出来的数据
         String ipkgInfo = dynamicObject.getString(YSQ_IPKG_INFO_TAG);
         // 流程名称标识
         String appSn = null;
         // 流程名称
         String appName = null;
          // 取得上传文件
         List<Map<String, Object>> files = panel.getAttachmentData();

         if (CollectionUtils.isEmpty(files)){
             this.getView().showErrorNotification("流程包不可为空。");
             evt.setCancel(true);
             return;
         }
         // 校验导入流程包是否合法
         if(StringUtils.isBlank(ipkgInfo)){
             this.getView().showErrorNotification("导入失败，请上传合法的RPA标准应用。");
             evt.setCancel(true);
             return;
         }

         // Nested sections come back as JSONObject instances, hence the casts; a missing section
         // yields null, checked below.
         HashMap appInfoMap = JSON.parseObject(ipkgInfo,HashMap.class);
         JSONObject appInfoObj = (JSONObject)appInfoMap.get("proAppInfos");
         JSONObject appExteInfoObj = (JSONObject)appInfoMap.get("proAppExteInfos");

         // 首先对包进行校验
         Map ipkgCheckResult = IpkgUtils.checkIpkgIsIntact(appInfoMap);
         // The integrity result is a map whose "result" key decides pass or fail.
         if(!MapUtils.getBoolean(ipkgCheckResult,"result")){
             this.getView().showErrorNotification("导入失败，请上传合法的RPA标准应用。");
             evt.setCancel(true);
             return;
         }

         // 校验标准应用appSn和appName
         if(appInfoObj == null
                 || appExteInfoObj == null
                 || !appInfoObj.containsKey("appSn")
                 || !appExteInfoObj.containsKey("appName")){
             this.getView().showErrorNotification("导入失败，请上传合法的RPA标准应用。");
             evt.setCancel(true);
             return;
         }

         // 取标准应用信息
         HashMap proAppInfos = JSON.parseObject(appInfoObj.toString(),HashMap.class);
         // Replaces the two nested sections with plain HashMaps, so appInfoMap holds them in that
         // form for the non-open-source check further down.
         HashMap proAppExteInfos = JSON.parseObject(appExteInfoObj.toString(),HashMap.class);
         appInfoMap.put("proAppInfos",proAppInfos);
         appInfoMap.put("proAppExteInfos",proAppExteInfos);

         // 校验版本信息
         String proVersion = MapUtils.getString(appInfoMap,"proVersion");
         // Accepts 1 to 11 characters inclusive: "1.0.0" (5) passes, "v1.2.3.4567890" (14) is
         // rejected.
         if(proVersion.length()<1 || proVersion.length()>11){
             this.getView().showTipNotification("流程版本过长，只能为1~11字符");
             evt.setCancel(true);
             return;
         }

         // appSn serves as the process code in every query that follows.
         appSn = MapUtils.getString(proAppInfos,"appSn");
         appName = MapUtils.getString(proAppExteInfos,"appName");


         // 校验流程名称是否重复
         if (checkProcName(appSn, appName)) {
             control.getView().showErrorNotification("“流程名”已存在。");
             evt.setCancel(true);
             return;
         }
         // The package must match an app center record by process code, or it is rejected as
         // non-standard.
         QFilter qFilter = new QFilter("ysq_proc_code","=",appSn);
         // 校验导入包是否为标准应用
         DynamicObject appCenter = QueryServiceHelper.queryOne("ysq_app_center", YsqAppCenterConstant.selAllFileds(), new QFilter[]{qFilter});
         if(appCenter == null){
             this.getView().showErrorNotification("导入失败，请上传合法的RPA标准应用。");
             evt.setCancel(true);
             return;
         }
         // 校验标准应用为对应环境
         int modeType = LicenseServiceHelper.getModeType();
         // The package's productType must equal the license mode type as text; for example, mode 2
         // requires "2".
         String ipkgProductType = MapUtils.getString(proAppExteInfos,"productType");
         if(!StringUtils.equals(ipkgProductType,modeType+"")){
             this.getView().showErrorNotification("保存失败,请根据当前系统类型上传对应的应用包。");
             evt.setCancel(true);
             return;
         }
         // 校验标准应用是否开源相同
         String appCenterIsOpen = appCenter.getString("ysq_app_open_source");
         // The open-source flags of the app center record and the package must be identical
         // strings.
         String ipkgIsOpen = MapUtils.getString(proAppInfos,"isOpenSource");
         if(!StringUtils.equals(appCenterIsOpen,ipkgIsOpen)){
             this.getView().showErrorNotification("导入失败，请上传合法的RPA标准应用。");
             evt.setCancel(true);
             return;
         }

         // 标准应用为非开源应用时，校验包信息中几个标准应用为非开源后，内容是否乱入开源信息
         if("no".equals(appCenterIsOpen)){
             // Runs only when the app center marks the app as not open source.
             Map checkNoOpenIpkg = IpkgUtils.checkNoOpenIpkg(appInfoMap);
             if(!MapUtils.getBoolean(checkNoOpenIpkg,"result")){
                 this.getView().showErrorNotification("导入失败，请上传合法的RPA标准应用。");
                 evt.setCancel(true);
                 return;
             }
         }

         // 查询流程是否存在-------不使用服务QueryServiceHelper.exists,
         String fileName = null;
         // appSn can still be null if the key exists with a null value; then the existence checks
         // and rename are skipped and the file is saved as uploaded.
         if (appSn != null) {
             String procCodeStr = appSn;
             QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCodeStr);
             QFilter procTypeFilter = new QFilter("ysq_proc_type", "!=", "standard");
             QFilter[] filters = new QFilter[]{procCodeFilter, procTypeFilter};
             DynamicObject proc = null;
             try {
                 // Any exception while loading is logged and treated as no matching process, so
                 // the import continues.
                 proc = BusinessDataServiceHelper.loadSingle("ysq_rpa_process", "id", filters);
             } catch (Exception e) {
                 log.debug(e.getMessage());
                 proc = null;
             }
             if (proc != null) {
                 control.getView().showErrorNotification("流程已存在。请删除同名流程或修改流程包名称后再上传。");
                 evt.setCancel(true);
                 return;
             }

             // 32 hex characters plus ".ipkg". It is written into the first attachment map, so
             // saveFile uploads under this name.
             fileName = UUID.randomUUID().toString().replace("-", "") + ".ipkg";
             // 以随机文件名重命名上传的流程包
             Map<String, Object> map = files.get(0);
             map.put("name", fileName);

             // 保存流程定义
             String name = fileName;
             if (StringUtils.isNotBlank(name)) {

                 // The stored process file path is built from the same random name.
                 dynamicObject.set("ysq_proc_file", "/doc/ipkg/"+name);
             }

             // 查询是否已经存在标准应用
             QFilter standProcFilter = new QFilter("ysq_proc_type", "=", "standard");
             QFilter[] procUserFilter = new QFilter[]{procCodeFilter,standProcFilter};
             // An existing standard process with this code triggers the overwrite prompt. The
             // click is cancelled and saving is deferred to confirmCallBack, which re-reads the
             // panel's attachments.
             DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_process", YsqProcessConstant.selAllFileds(), procUserFilter);
             if (query.size() > 0) {
                 // 取提示消息：是否更新当前“标准应用”？
                 ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_PROCESS_DEIT_CHICK,this);
                 getView().showConfirm("当前应用已存在，是否确认覆盖更新当前"+query.get(0).getString("ysq_proc_name")+"应用？"+"应用名称："+appName+"；应用版本："+proVersion,MessageBoxOptions.OKCancel,confirmCallBacks);
                 evt.setCancel(true);
                 return;
             }
         }

         // No standard process matched, so the file is stored now and the click continues to
         // click, which closes the form.
         saveFile(files,dynamicObject);
     }

    /**
     * Only the first attachment is used. Its temp url is moved to the file service under a fresh
     * version id, which is also written to ysq_fid. The file is then uploaded to the process
     * version. Afterwards every app_mine attachment is removed, and each parameter file from the
     * JSON field is uploaded to the panel named by its parameter name.
     */
    private void saveFile(List<Map<String,Object>> files,DynamicObject dynamicObject){
         // 保存在流程定义附件中
         long procVerId = ID.genLongId();
         String procFile = null;
         String name = null;
         // An empty list only shows an error; because no event reaches this method, it cannot
         // cancel the click.
         if (files != null && files.size() > 0) {
             // 保存流程定义
             name = files.get(0).get("name").toString();
             procFile = files.get(0).get("url").toString();

             String filePath = AttachmentServiceHelper.saveTempToFileService(procFile, "ysq_rpamc",
                     "ysq_rpa_process_ver", procVerId, name);
             files.get(0).put("url", filePath);

             // 更新扩展字段ysq_fid的值
             dynamicObject.set("ysq_fid", procVerId);
             // 保存文件
             AttachmentServiceHelper.upload("ysq_rpa_process_ver", procVerId, "attachmentpanel", files);


             // 保存附件（在app_mine那一层，点击编辑时回显的数据）
             long appMineFid = (long)getModel().getValue(YSQ_APP_MINE_ID);
             // 删除之前保存的文件
             AttachmentServiceHelper.remove("ysq_app_mine",appMineFid);
             String paramDTOJson = (String) getModel().getValue(YSQ_FILE_PATH_LIST);
             // Blank or non-JSON content skips re-uploading parameter files, but the earlier
             // removal has already happened.
             if (StringUtils.isNotBlank(paramDTOJson) && StringUtil.isJSON(paramDTOJson)){
                 List<ParamDTO> paramDTOS = JSONObject.parseArray(paramDTOJson, ParamDTO.class);
                     if (CollectionUtils.isNotEmpty(paramDTOS)) {
                         for (ParamDTO paramDTO : paramDTOS) {
                             List<Map<String,Object>>fileList = new ArrayList<>();
                             // 参数文件path
                             Map<String,Object>filePathMap = new HashMap<>();
                             // 文件全路径
                             filePathMap.put("url",paramDTO.getFilePath());
                             filePathMap.put("name",paramDTO.getFileName());
                             // A fixed size of 1000 is recorded, not the real file size.
                             filePathMap.put("size",1000);
                             filePathMap.put("uid",KdPageUtils.generateFileUID());
                             fileList.add(filePathMap);
                             AttachmentServiceHelper.upload("ysq_app_mine", appMineFid, paramDTO.getParamName(), fileList);
                         }
                     }
             }

         } else {
             this.getView().showErrorNotification("导入失败，请上传合法的RPA标准应用。");
         }
    }

    /**
     * 检查流程名称
     * @param procCode 流程CODE
     * @param procName 流程名称
     * @return 流程名称是否已被其他流程使用
     */
    private boolean checkProcName(String procCode, String procName) {
        // If the code exists, only names used by processes with other codes count as duplicates;
        // otherwise any process with that name does. Example: code A named "X" exists, so
        // re-importing A as "X" returns false, while importing B as "X" returns true.
        boolean flag = false;
        QFilter proCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        boolean exists = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{proCodeFilter});
        if (exists) {
            QFilter procNameFilter = new QFilter("ysq_proc_name", "=", procName);
            QFilter procCodeFilter = new QFilter("ysq_proc_code", "!=", procCode);
            boolean procNameExists = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{procNameFilter, procCodeFilter});
            flag = procNameExists;
        } else {
            QFilter qFilter = new QFilter("ysq_proc_name", "=", procName);
            boolean procNameExists = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{qFilter});
            flag = procNameExists;
        }
        return flag;
    }

    /**
     * Returns true for any non-null, non-empty code and false otherwise.
     */
    private Boolean inRouter(String procCode) {
        if (procCode == null ||procCode.isEmpty()) {
            return false;
        }
        return true;
    }
}
