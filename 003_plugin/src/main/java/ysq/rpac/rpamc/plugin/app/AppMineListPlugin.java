/*
 * Drives the "my apps" list page by narrowing its rows, sending row and hyperlink clicks to the
 * app schedule page, and handling the toolbar's import, sync and cloud-update buttons. Row clicks,
 * hyperlink clicks and the guarded toolbar buttons all re-query the clicked or selected
 * ysq_app_mine record by id. They stop with a tip when the app's licence fails or its status is
 * noActivated. The import form reports back through closedCallBack, which either refreshes the
 * list or deletes attachment files listed in its JSON reply. Sync walks every app center record,
 * adding missing apps with valid licences and marking existing apps with invalid licences as
 * unlicensed.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAppCenterConstant;
import ysq.rpac.rpamc.common.constant.YsqAppMineConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.model.dto.ParamDTO;
import ysq.rpac.rpamc.common.servicehelper.AppMineServiceHelper;
import ysq.rpac.rpamc.common.task.AppUpdateTask;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.common.utils.StringUtil;

/**
 * <p>
 *      【我的应用】插件
 * </p>
 */
public class AppMineListPlugin extends AbstractListPlugin {

    /**
     * Per-instance logger; only the cloud-update branch of itemClick writes to it.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    //菜单名
    private static final String KEY_MAINBAR = "toolbarap";

    //列表控件名
    private static final String BILLLISTAP = "billlistap";

    /**
     * This key and the next are guarded in beforeItemClick, which needs exactly one selected app
     * that is not noActivated.
     */
    private static final String YSQ_BTN_JOB = "ysq_btn_job";

    private static final String YSQ_BTN_SCHEDULE = "ysq_btn_schedule";

    //导入
    private static final String YSQ_BTN_IMPORT = "ysq_btn_import";

    //同步应用
    private static final String YSQ_SYNC_APP = "ysq_sync_app";

    //应用调度
    private static final String YSQ_BTN_SCH_ONE = "ysq_btn_sch_one";

    //导入
    private static final String YSQ_CLOSE_BACK_IMPORT = "ysq_close_back_import";

    /**
     * Operation key invoked to reload the list after a sync adds an app and after an import
     * reports success.
     */
    public static final String REFRESH = "refresh";

    private static String YSQ_UPDATE_APP = "ysq_update_app";

    /**
     * Form id opened by toPageAppSchOne in a new main tab.
     */
    public static final String YSQ_APP_SCHEDULE_ONE = "ysq_app_schedule_one";


    private String oldPageType = "";

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);

        BillList billList = (BillList) evt.getSource();
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        if(currentListSelectedRow != null){
            evt.setCancel(true);

            // The list's primary key is cast to Long, so the list's entity must use numeric ids.
            Long primaryKeyValue = (Long) currentListSelectedRow.getPrimaryKeyValue();
            QFilter idFilter = new QFilter("id", QCP.equals, primaryKeyValue);
            DynamicObject appMine = QueryServiceHelper.queryOne("ysq_app_mine", YsqAppMineConstant.selAllFileds(), new QFilter[]{idFilter});
            // Licences are checked per process code, so each app is allowed or refused on its own.
            if(!LicenseUtils.checkStdAppLicense(appMine.getString("ysq_proc_code"))){
                this.getView().showTipNotification("无"+appMine.getString("ysq_app_name")+"应用许可，请联系您的管理员处理。");
                evt.setCancel(true);
                return;
            }
            toPageAppSchOne(primaryKeyValue);
            // Clearing the selection after navigating keeps the clicked row from counting in
            // checkRows when a toolbar button is pressed later.
            billList.clearSelection();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //取消默认的超链接行为，改为打开应用调度页面
        args.setCancel(true);

        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        BillList billList = (BillList) hyperLinkClickEvent.getSource();
        String fieldName = hyperLinkClickEvent.getFieldName(); // 点击字段的标识
        // A click on the app name column is still cancelled above but opens nothing.
        if("ysq_app_name".equals(fieldName)){
            //应用名称字段不做处理
        }else{
            ListSelectedRow currentRow = (ListSelectedRow)hyperLinkClickEvent.getCurrentRow();
            if(currentRow != null){
                Long primaryKeyValue = (Long) currentRow.getPrimaryKeyValue();
                QFilter idFilter = new QFilter("id", QCP.equals, primaryKeyValue);
                DynamicObject appMine = QueryServiceHelper.queryOne("ysq_app_mine", YsqAppMineConstant.selAllFileds(), new QFilter[]{idFilter});
                if(!LicenseUtils.checkStdAppLicense(appMine.getString("ysq_proc_code"))){
                    this.getView().showTipNotification("无"+appMine.getString("ysq_app_name")+"应用许可，请联系您的管理员处理。");
                    args.setCancel(true);
                    return;
                }
                toPageAppSchOne(primaryKeyValue);
                billList.clearSelection();
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        //自定义参数过滤节点
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        Object endTimeParamObj = customParams.get("ysq_lic_status");
        // Only the exact value "exp" narrows the list, to rows whose ysq_lic_status is not "1". A
        // missing parameter or any other value adds no licence filter.
        if(endTimeParamObj != null){
            String endTimeParam = endTimeParamObj.toString();
            if(StringUtils.equals(endTimeParam, "exp")){
                //过期的申请
                e.addCustomQFilter(new QFilter("ysq_lic_status", "!=", "1"));
            }
        }



        // Rows whose run type is "2", "3" or a single space are shown. Any other value, including
        // an empty string, is excluded by the IN filter.
        String[] types = new String[]{"2", "3", " "};
        QFilter qFilter = new QFilter("ysq_app_run_type", QCP.in, types);
        e.addCustomQFilter(qFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering the toolbar is what makes beforeItemClick and itemClick fire for its
        // buttons.
        super.registerListener(e);

        //菜单按钮添加监听
        this.addItemClickListeners(new String[]{KEY_MAINBAR});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        // Only these three buttons are guarded. Import, sync and update pass straight to
        // itemClick.
        if(StringUtils.equals(YSQ_BTN_JOB, evt.getItemKey()) || StringUtils.equals(YSQ_BTN_SCHEDULE, evt.getItemKey())
                || StringUtils.equals(YSQ_BTN_SCH_ONE, evt.getItemKey())){
            // checkRows has already cancelled the event and shown a tip when the selection count
            // is not exactly one.
            if(!checkRows(evt)){
                return;
            }
            BillList list = (BillList)this.getControl(BILLLISTAP); //获取列表控件
            ListSelectedRowCollection selectedRows = list.getSelectedRows(); //获取选中的行
            ListSelectedRow listSelectedRow = selectedRows.get(0); //选中的行

            // Long.valueOf below parses this text as the record id, so a non-numeric result would
            // throw there.
            String primaryKeyValue = listSelectedRow.toString();


            //应用状态是【未导入】时侯进行提示
            QFilter idFilter = new QFilter("id", QCP.equals, Long.valueOf(primaryKeyValue));
            DynamicObject appMine = QueryServiceHelper.queryOne("ysq_app_mine", YsqAppMineConstant.selAllFileds(), new QFilter[]{idFilter});
            String appStatus = appMine.getString("ysq_status");
            //已导入时侯不提示
            if(StringUtils.equals(appStatus, "noActivated")){
                this.getView().showTipNotification("应用未导入，请联系您的管理员。");
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if(StringUtils.equals(YSQ_BTN_IMPORT, evt.getItemKey())){
            //导入按钮
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ysq_app_mine_import");
            // The callback id ties the import form's closing back to the branch in closedCallBack.
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, YSQ_CLOSE_BACK_IMPORT));
            this.getView().showForm(formShowParameter);

        }else if(evt.getItemKey().equals(YSQ_SYNC_APP)) {
            //同步应用
            DynamicObject[] apps = BusinessDataServiceHelper.load("ysq_app_center",
                    YsqAppCenterConstant.selAllFileds(),
                    new QFilter[0]);
            // For example, a centre app with a valid licence and no mine record is added. One with
            // an invalid licence whose mine record has ysq_lic_status "1" is set to "0". A valid
            // app that is already present, or an invalid app with no mine record, is left
            // untouched.
            for (DynamicObject app : apps) {
                String lic = app.getString("ysq_app_permit_code");
                String proCode = app.getString("ysq_proc_code");
                if (LicenseUtils.licneseCheck(lic)) {
                    //按流程编号查询我的应用，已存在则跳过
                    //如果不存在则进行导入操作
                    QFilter procCodeMineFilter = new QFilter("ysq_proc_code", QCP.equals, proCode);
                    DynamicObject mineApp = BusinessDataServiceHelper.loadSingle("ysq_app_mine", YsqAppMineConstant.selAllFileds(),
                            new QFilter[]{procCodeMineFilter});
                    if (null == mineApp) {
                        //同步并导入
                        AppMineServiceHelper.addAppCenter(app);
                        // The refresh runs inside the loop, once for each newly added app rather
                        // than once per sync.
                        this.getView().invokeOperation(REFRESH);
                    }
                } else {
                    //许可不合法或已过期
                    QFilter procCodeMineFilter = new QFilter("ysq_proc_code", QCP.equals, proCode);
                    DynamicObject mineApp = BusinessDataServiceHelper.loadSingle("ysq_app_mine", YsqAppMineConstant.selAllFileds(),
                            new QFilter[]{procCodeMineFilter});
                    if (null != mineApp) {
                        //许可状态为1时
                        if ("1".equals(mineApp.getString("ysq_lic_status"))) {
                            //更新为0
                            mineApp.set("ysq_lic_status", "0");
                            // The save happens only when the status actually changes from "1" to
                            // "0", so repeated syncs write nothing.
                            SaveServiceHelper.save(new DynamicObject[]{mineApp});
                        }
                    }
                }
            }
        }else if(StringUtils.equals("ysq_update_app", evt.getItemKey())){
            // The update task runs synchronously inside the click handler. The success line is
            // logged only if doTask returns without throwing.
            log.info("------------点击云更新-----------------");
            AppUpdateTask appUpdateTask = new AppUpdateTask();
            appUpdateTask.doTask();
            log.info("------------云更新成功-----------------");
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if(StringUtils.equals(closedCallBackEvent.getActionId(), YSQ_CLOSE_BACK_IMPORT)){
            //导入关闭
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData != null){
                String returnDataStr = closedCallBackEvent.getReturnData().toString();
                if(StringUtils.equals(returnDataStr, "true")){
                    this.getView().showSuccessNotification("操作成功。");
                    //刷新
                    this.getView().invokeOperation(REFRESH);
                }else if (StringUtils.isNotBlank(returnDataStr) && StringUtil.isJSON(returnDataStr)){
                    // 需要删除的附件地址，需要删除
                    List<ParamDTO> paramDTOS = JSONObject.parseArray(returnDataStr, ParamDTO.class);
                    // Each listed path is removed from the attachment file service, one delete
                    // call per entry.
                    for (ParamDTO paramDTO : paramDTOS) {
                        String filePath = paramDTO.getFilePath();
                        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                        attachmentFileService.delete(filePath);
                    }
                }
            }
        }
    }

    /**
     * Builds the schedule page in ADDNEW status and passes it the app record and a matching
     * process version as custom params.
     */
    private void toPageAppSchOne(Long primaryKeyValue) {
        //应用调度
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(YSQ_APP_SCHEDULE_ONE);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);

        QFilter idFilter = new QFilter("id", QCP.equals, primaryKeyValue);
        DynamicObject appmine = QueryServiceHelper.queryOne("ysq_app_mine", YsqAppMineConstant.selAllFileds(), new QFilter[]{idFilter});
        //应用未导入时提示
        if("noActivated".equals(appmine.getString("ysq_status"))){
            this.getView().showTipNotification("应用未导入，请联系您的管理员。");
            return;
        }
        String procCode = appmine.getString("ysq_proc_code");
        QFilter procCodeFilter = new QFilter("ysq_proc_code", QCP.equals, procCode);
        // No ordering is given, so when several versions share one process code the query returns
        // one of them without a defined choice.
        DynamicObject proVer = QueryServiceHelper.queryOne("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{procCodeFilter});
        showParameter.setCustomParam("ysq_rpa_process_ver", proVer);
        showParameter.setCustomParam("ysq_app_mine", appmine);
        this.getView().showForm(showParameter);
    }

    /**
     * 调度作业可选一条记录
     * @param evt
     */
    private boolean checkRows(BeforeItemClickEvent evt){

        BillList list = (BillList)this.getControl(BILLLISTAP); //获取列表控件
        ListSelectedRowCollection selectedRows = list.getSelectedRows(); //获取选中的行
        // A count of 2 or more shows the single-row tip and 0 shows the select tip, and both
        // cancel the event. Only a count of exactly 1 returns true.
        int size = selectedRows.size(); //选中行的个数

        if(size > 1){
            //只能选择一条数据
            this.getView().showTipNotification("只能选择一条数据。");
            evt.setCancel(true);
            return false;
        } else if(size == 0){
            this.getView().showTipNotification("请选择要执行的数据。");
            evt.setCancel(true);
            return false;
        }
        return true;
    }
}
