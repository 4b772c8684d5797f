/*
 * Drives the form for adding or editing an RPA process package: it fills the parameter entry on
 * open and checks the package before the publish button may proceed. beforeBindData parses the
 * stored parameter tag into one entry row per parameter. beforeClick sends the publish button
 * through doOk, which runs its checks in order and cancels the click with a message at the first
 * failure. For a new record whose code the same creator already owns, doOk cancels the click and
 * asks to replace, and confirmCallBack then runs the save operation if the user agrees.
 */
package ysq.rpac.rpamc.plugin.process;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.model.ParamsVo;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

public class ProcessAddEditPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(ProcessAddEditPlugin.class);

    /**
     * Key of the publish button; beforeClick matches any control key that ends with it.
     */
    public static final String KEY_BUTTON = "ysq_btn_publish";
    public static final String ATTACHMENTPANEL = "attachmentpanel";
    public static final String TBLDEL = "tbldel";
    public static final int COUNT = 100000;
    public static final String FI_PROC_ADD_SUBMIT = "fi_proc_add_submit";
    public static final String KEY_PROCESS_DEIT_CHICK = "KEY_PROCESS_DEIT_CHICK";

    public static final String KEY_PARAMS_TABLES = "ysq_params_table";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //绑定参数到子表
        bindParamsTable(e);

    }

    @Override
    public void registerListener(EventObject e) {
        // Only the publish button gets a click listener here, which is what routes its clicks to
        // beforeClick.
        Button button = this.getView().getControl(KEY_BUTTON);
        button.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.endsWith(KEY_BUTTON)) { //确定
            //用户点击保存按钮
            doOk(key, control, evt);
            return;
        }
    }

    /**
     * Check order: package type, attachment present, version length, name clash, then for new
     * records code ownership and file naming; each failure calls evt.setCancel(true) and returns,
     * so later checks and the click itself never run.
     */
    private void doOk(String Key, Control control, BeforeClickEvent evt) {
        BillModel model = (BillModel) control.getModel();
        DynamicObject dynamicObject = model.getDataEntity();
        AttachmentPanel panel = this.getControl(ATTACHMENTPANEL);
        // The startup flag is cleared on every publish attempt before any check, so it is reset
        // even when a later check cancels the click.
        dynamicObject.set("ysq_is_start_up",false);

        //取得流程编号
        Object o = dynamicObject.get("ysq_proc_code");

        Object procNameObj = dynamicObject.get("ysq_proc_name");

        //判断是否为流程
        Object isApp = dynamicObject.get("ysq_is_app");
        // Any non-blank value in ysq_is_app makes the upload count as the wrong package type.
        if (isApp != null) {
            String s = isApp.toString();
            if (StringUtils.isNotBlank(s)) {
                getView().showErrorNotification("导入失败，请上传正确的流程包。");
                evt.setCancel(true);
                return;
            }
        }
        //判断流程包是否为空
        List<Map<String, Object>> files = panel.getAttachmentData();
        if (CollectionUtils.isEmpty(files)) {
            this.getView().showErrorNotification("流程包不可为空。");
            evt.setCancel(true);
            return;
        }

        //判断流程版本不能超过11个字
        Object verObj = dynamicObject.get("ysq_proc_ver");
        if (verObj != null) {
            String s = verObj.toString();
            // Lengths 1 to 11 pass; an empty version or a 12-character one such as "v1.0.0-beta1"
            // is rejected with the same message.
            if (s.length() < 1 || s.length() > 11) {
                this.getView().showTipNotification("流程版本过长，只能为1~11字符");
                evt.setCancel(true);
                return;
            }
        }
        //编码与名称不可重复且不可更改名字
        boolean isExist = o != null && procNameObj != null && checkProcName(o.toString(),procNameObj.toString());
        if(isExist){
            control.getView().showErrorNotification("“流程名”已存在。");
            evt.setCancel(true);
            return;
        }
        //判断当前环境是否存在该流程
        Object oid = dynamicObject.get("id");
        String fileName = null;
        // A null or zero id marks a record not yet saved; a record with a nonzero id skips the
        // remaining checks and the click goes on.
        if ((oid == null || new Long(0).equals((Long) oid)) && o != null) {
            String procCode = o.toString();

            //判断环境是否存在 该流程
            DynamicObject createUser = dynamicObject.getDynamicObject("creator");
            long userIdLong = createUser.getLong("id");
            QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
            // Looks for the same code created by another user, which is always refused; the same
            // creator's code is handled further down as a replace.
            QFilter userIdFilter = new QFilter("creator", "!=", userIdLong);
            QFilter[] filters = new QFilter[]{procCodeFilter, userIdFilter};
            DynamicObject proc = null ;
           // A load failure is logged at debug level and treated as no clash.
           try {
               proc = BusinessDataServiceHelper.loadSingle("ysq_rpa_process", "id", filters);
           }catch (Exception e){
               log.debug(e.getMessage());
               proc = null;
           }
            if(proc != null){
                control.getView().showErrorNotification("流程已存在。请删除同名流程或修改流程包名称后再上传。");
                evt.setCancel(true);
                return;
            }

            // The file name is a random UUID with the hyphens stripped, 32 hex characters plus
            // ".ipkg", set as the name of the first attachment entry and stored as a path under
            // /doc/ipkg/.
            fileName = UUID.randomUUID().toString().replace("-", "") + ".ipkg";
            Map<String, Object> map = files.get(0);
            map.put("name", fileName);

            if(StringUtils.isNotBlank(fileName)){
                dynamicObject.set("ysq_proc_file", "/doc/ipkg/"+fileName);
            }

            //编码创建者已存在则询问 是否替换
            QFilter userFilter = new QFilter("creator", "=", userIdLong);
            QFilter[] procUserFilter = new QFilter[]{procCodeFilter, userFilter};
            boolean exists = QueryServiceHelper.exists("ysq_rpa_process", procUserFilter);
            // When this creator already has the code, the click is cancelled and only the confirm
            // dialog can carry the save forward.
            if (exists) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_PROCESS_DEIT_CHICK,this);
                getView().showConfirm("流程已存在。替换后，旧版本的等待任务将会被取消。确定是否替换", MessageBoxOptions.OKCancel, confirmCallBacks);
                evt.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
            String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(KEY_PROCESS_DEIT_CHICK, callBackId)) {
            // On confirmation the save operation is invoked directly rather than through the
            // publish button.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                getView().invokeOperation("save");
            }
        }
    }

    //判断流程名称
    private boolean checkProcName(String procCode,String procName) {

        //同一条数据不予检查
        boolean flag = false;
        // If the code already exists, a clash means another code uses the name, so a process keeps
        // its own name on re-upload; if the code is new, any process with that name clashes. For
        // example, re-uploading code P1 named Invoice passes, but giving it the name of code P2's
        // process fails.
        QFilter proCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        boolean exists = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{proCodeFilter});

        if(exists){
            //编码不变更流程名
            QFilter procNameFilter = new QFilter("ysq_proc_name", "=", procName);
            QFilter procCodeFilter = new QFilter("ysq_proc_code", "!=", procCode);
            boolean procNameExists = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{procNameFilter,procCodeFilter});
            flag = procNameExists;
        }else{
            //判断流程名称不能重复
            QFilter qFilter = new QFilter("ysq_proc_name", "=", procName);
            boolean procNameExists = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{qFilter});
            flag = procNameExists;
        }

        return flag;
    }


    /**
     * Appends one row per parameter parsed from ysq_param_tag to the entry rows already in the
     * model; nothing is added when the data entity is null.
     */
    private void bindParamsTable(EventObject e) {
        DynamicObjectCollection rows = null;
        rows = this.getModel().getEntryEntity(KEY_PARAMS_TABLES);


        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperties().get(KEY_PARAMS_TABLES);
        EntryType entryType = (EntryType) entryProp.getItemType();
        DynamicObject processData = this.getModel().getDataEntity();
        if(processData != null){
            String param = processData.getString("ysq_param_tag");
            List<ParamsVo> list = IsearchFileUtils.analysisParam(param);
            for (ParamsVo paramsVo : list) {
                DynamicObject entry = new DynamicObject(entryType);
                entry.set("ysq_params_name", paramsVo.getParamsName());
                entry.set("ysq_params_desc", paramsVo.getParamsDesc());
                entry.set("ysq_params_type", paramsVo.getParamsType());
                // A checkbox parameter with a blank default gets "false", so its row always holds
                // a boolean text.
                if("checkbox".equals(paramsVo.getParamsType()) && StringUtils.isBlank(paramsVo.getParamsDefValue())){
                    entry.set("ysq_params_def_value", "false");
                }else{
                    entry.set("ysq_params_def_value", paramsVo.getParamsDefValue());
                }
                String paramsRequired = paramsVo.getParamsRequired();
                String blStr = "否";
                // Only a required value of "1" shows the yes label; anything else, blank included,
                // shows the no label.
                if(StringUtils.isNotBlank(paramsRequired) && paramsRequired.equalsIgnoreCase("1")){
                    blStr = "是";
                }
                entry.set("ysq_params_required", blStr);
                entry.set("ysq_params_help", paramsVo.getParamsHelp());

                rows.add(entry);
            }
        }
    }
}
