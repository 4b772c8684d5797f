/*
 * Customizes the process-version list. It narrows the rows to one process code, or to processes
 * that are not of the standard type. It fills a per-row schedule count and turns two columns into
 * links that open the run-info dialog or the schedule bill or list. A toolbar button opens the
 * single-run form for one selected version: beforeItemClick rejects any other selection count
 * before itemClick reads the first row. After a successful delete it walks the comma-separated
 * process codes kept in the page cache, and for each code it either removes the parent process and
 * its schedules or points the parent at its highest remaining version. The run-info dialog reports
 * back through closedCallBack, which opens the job list filtered by the chosen job statuses.
 */
package ysq.rpac.rpamc.plugin.process.version;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.model.dto.ProcessVersionDTO;
import ysq.rpac.rpamc.common.upgrade.ProcessMigrate;
import ysq.rpac.rpamc.common.utils.VersionUtil;

public class ProcessVersionListPlugin extends AbstractListPlugin {

    private static Log log = LogFactory.getLog(ProcessVersionListPlugin.class);

    /**
     * Custom parameter key under which an opening page can pass a process code; setFilter reads it
     * to show only that code's versions.
     */
    private static final String PARAM_KEY = "param";
    /**
     * Page cache key read after a delete; its value is split on commas, e.g. "P1,P2", and each
     * code is checked for remaining versions.
     */
    private static final String CODE_CACHE = "procCode";
    /**
     * Form id of the schedule bill, used to count and delete schedules and to open the schedule
     * bill or list.
     */
    private static final String SCHEDULE_PAGE_ID = "ysq_process_schedule";

    /**
     * Key of the list column whose text is replaced by a fixed label and whose hyperlink opens the
     * run-info dialog.
     */
    public static final String YSQ_PRO_RUN_INFO = "ysq_pro_run_info";
    /**
     * Action id of the run-info dialog's close callback; closedCallBack only acts on returns that
     * carry this id.
     */
    public static final String    YSQ_CLOSEBACK_PROCESS     = "ysq_closeback_process";

    /**
     * Toolbar item key of the single-run button, checked in both beforeItemClick and itemClick.
     */
    private static final String YSQ_BTN_SCH_ONE="ysq_btn_sch_one";
    public static final  String KEY_MAINBAR="toolbarap";//工具栏标识
    private static final String BILLLISTAP = "billlistap";//列表控件标识
    private static final String YSQ_CLOSE_BACK_SCH_ONE = "ysq_close_back_sch_one";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 过滤器初始化时候，先迁移机器人的流程
        ProcessMigrate.migrateProcess() ;
    }


    /**
     * 前置操作，可以在此处校验数据合法性
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // checkRows cancels the event itself when the selection is not exactly one row, so
        // itemClick only runs for a single selection.
        if(StringUtils.equals(itemKey, YSQ_BTN_SCH_ONE)){
            if(!checkRows(evt)) {
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(StringUtils.equals(itemKey, YSQ_BTN_SCH_ONE))
        {
            BillList list = this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // Reads only the first selected row, which beforeItemClick has limited to exactly one;
            // the key is cast to Long.
            Long primaryKeyValue = (Long)selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject procObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "ysq_rpa_process_ver");
            // If the version record no longer exists, nothing opens and no message is shown.
            if(procObject!=null){
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("ysq_rpa_sch_one");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The single-run form opens in a new main tab with the version id and a
                // versionLock flag of true.
                formShowParameter.setCustomParam("procId",primaryKeyValue);
                formShowParameter.setCustomParam("versionLock",true);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, YSQ_CLOSE_BACK_SCH_ONE));
                this.getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the main toolbar is what makes beforeItemClick and itemClick fire for its
        // buttons, including the single-run button.
        this.addItemClickListeners(KEY_MAINBAR);
    }

    /**
     * 校验选中行数，只允许选择一条数据
     */
    private boolean checkRows(BeforeItemClickEvent evt) {
        BillList list = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        int size = selectedRows.size();
        // The two checks give different tips, one for more than one row (e.g. three selected) and
        // one for none; both cancel the click so itemClick is skipped.
        if(size>1){
            this.getView().showTipNotification("只能选择一条数据。");
            evt.setCancel(true);
            return false;
        }
        if(size == 0) {
            this.getView().showTipNotification("请选择要执行的数据。");
            evt.setCancel(true);
            return false;
        }
        return true;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String procCode = (String)this.getView().getFormShowParameter().getCustomParam(PARAM_KEY);
        // A non-empty code limits the list to versions of that process; without one, the list
        // hides every version whose code belongs to a standard-type process.
        if(procCode != null && !procCode.isEmpty()) {
            QFilter qFilter = new QFilter("ysq_proc_code"  , "=" , procCode);
            e.addCustomQFilter(qFilter);
        } else {
            // 未指定流程编码时，过滤掉标准类型的流程
            QFilter typeFilter = new QFilter("ysq_proc_type" , "=" , "standard");
            // Loads all standard processes to collect their codes; e.g. standard codes A and B
            // give the filter ysq_proc_code not in [A, B].
            DynamicObjectCollection stdProcess = QueryServiceHelper.query("ysq_rpa_process", YsqProcessConstant.selAllFileds(), new QFilter[]{typeFilter});
            ArrayList<String> stdList = new ArrayList<>();
            for (DynamicObject process : stdProcess) {
                stdList.add(process.get("ysq_proc_code").toString());
            }
            QFilter filter = new QFilter("ysq_proc_code", "not in", stdList);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Cleanup runs only after a successful delete; a failed or missing operation result leaves
        // the process records untouched.
        if (StringUtils.equals("delete", formOperate.getOperateKey())) {
            if (args.getOperationResult() != null&&args.getOperationResult().isSuccess()) {
                IPageCache pageCache = this.getPageCache();
                String procCodes = pageCache.get(CODE_CACHE);
                String[] codeArray = procCodes.split(",");

                for (String procCode : codeArray) {
                    //判断删除版本后，是否还有其他版本
                    if(!remainVersion(procCode)) {
                        QFilter codeFilter = new QFilter("ysq_proc_code" , QCP.equals , procCode);
                        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_process", "id", new QFilter[]{codeFilter});
                        if (query.size()>0) {
                            AttachmentServiceHelper.remove("ysq_rpa_process",query.get(0).getLong("id"));
                        }
                        DeleteServiceHelper.delete("ysq_rpa_process", new QFilter[]{codeFilter});
                        //删除该流程对应的调度信息
                        DynamicObjectCollection schedules = QueryServiceHelper.query(SCHEDULE_PAGE_ID, "id", new QFilter[]{codeFilter});
                        if (schedules.size()>0) {
                            for (DynamicObject schedule : schedules) {
                                AttachmentServiceHelper.remove(SCHEDULE_PAGE_ID, schedule.getLong("id"));
                            }
                            DeleteServiceHelper.delete(SCHEDULE_PAGE_ID, new QFilter[]{codeFilter});
                        }
                    } else {
                        //仍有其他版本时，更新流程库中最新的流程版本
                        updateLatestProcess(procCode);
                    }
                }

                // If this list was opened from the process list, that parent list is refreshed and
                // the action is sent to it, so removed or updated processes show at once.
                FormView parentView = (FormView) this.getView().getParentView();
                if (parentView != null && parentView.getFormId().equals("ysq_rpa_process")) {
                    ListView listView = (ListView) parentView;
                    listView.refresh();
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }

    /**
     * 删除版本之后更新流程库最新数据
     */
    private void updateLatestProcess(String procCode) {
        // 找出版本最大的流程
        String latestVersion = "0";
        QFilter codeFilter = new QFilter("ysq_proc_code" , QCP.equals , procCode);
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{codeFilter});
        // No remaining versions means nothing to update; afterDoOperation only calls this after
        // remainVersion found one.
        if (query.size() == 0) {
            return ;
        }

        // Scans every version of the code and keeps the one VersionUtil.compare ranks highest;
        // starting from "0" means only a version ranked above "0" can replace it.
        for (DynamicObject dynamicObject : query) {
            if(VersionUtil.compare(dynamicObject.get("ysq_proc_ver").toString(), latestVersion) > 0) {
                latestVersion = dynamicObject.get("ysq_proc_ver").toString();
            }
        }

        QFilter versionFilter = new QFilter("ysq_proc_ver" ,QCP.equals , latestVersion);
        // Re-reads the winning version row so that its version number and description can be
        // copied to the parent process.
        DynamicObject latestVerProcess = QueryServiceHelper.queryOne("ysq_rpa_process_ver" , YsqProcessVerConstant.selAllFileds(), new QFilter[] {codeFilter, versionFilter});

        DynamicObject process = QueryServiceHelper.queryOne("ysq_rpa_process" , YsqProcessConstant.selAllFileds() , new QFilter[] {codeFilter});

        // The parent is loaded and saved only when its stored version differs. For example, it
        // stores 2.0, 2.0 is deleted and 1.0 is the highest left, so it becomes 1.0 with 1.0's
        // description.
        if (!latestVersion.equals(process.getString("ysq_proc_ver"))) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(process.getLong("id"), "ysq_rpa_process");
            dynamicObject.set("ysq_proc_ver" , latestVerProcess.get("ysq_proc_ver"));
            dynamicObject.set("ysq_proc_desc" , latestVerProcess.get("ysq_proc_desc"));
            SaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * True when at least one version row still carries the code; this decides between deleting the
     * parent process and updating it.
     */
    private Boolean remainVersion(String procCode) {
        QFilter codeFilter = new QFilter("ysq_proc_code" , QCP.equals , procCode);
        return  QueryServiceHelper.exists("ysq_rpa_process_ver", new QFilter[]{codeFilter});
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        // For each row on the current page, the number of schedules with the same code and version
        // goes into ysq_dispatch_time, the column the hyperlink handler opens. A version that
        // fails to load is logged at debug level and its row keeps its value.
        pageData.forEach(data -> {
            long id = data.getLong("id");
            DynamicObject process = null ;
            try {
                process = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_process_ver");
            } catch (Exception exception) {
                log.debug(exception.getMessage());
                process = null ;
            }
            if(null != process) {
                QFilter codeFilter = new QFilter("ysq_proc_code" , QCP.equals , process.getString("ysq_proc_code"));
                QFilter versionFilter = new QFilter("ysq_proc_ver" , QCP.equals , process.getString("ysq_proc_ver"));
                // Each row costs one load and one query, so the work grows with the page size.
                DynamicObjectCollection schDataList = QueryServiceHelper.query("ysq_process_schedule", "id", new QFilter[]{codeFilter, versionFilter});
                data.set("ysq_dispatch_time", schDataList.size());
            }
        });
    }


    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();
        dataEncapsulation(e,rowData);
    }

    /**
     * 控制器数据封装
     */
    private void dataEncapsulation(PackageDataEvent e,DynamicObject rowData ){
        // Only column packaging events are handled; in the run-info column every row shows the
        // same fixed link text instead of its stored value.
        if (e.getSource() instanceof ColumnDesc){
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            if(YSQ_PRO_RUN_INFO.equals(columnDesc.getKey())){
                e.setFormatValue("查看");
            }
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){

        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();

        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();

        // Stays 0 when the row or its key is missing, so the lookup below finds no record and the
        // click is cancelled with a refresh tip.
        Long id=0L;

        if (currentRow!=null){

            Object primaryKeyValue = currentRow.getPrimaryKeyValue();

            if (primaryKeyValue!=null){
                id=Long.valueOf(primaryKeyValue.toString());
            }
        }

        QFilter idFilter=new QFilter("id",QCP.equals,id);

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{idFilter});

        if (dynamicObject==null){

            this.getView().showTipNotification("当前数据不存在，请刷新重试。");

            args.setCancel(true);

            return;
        }

        String proCode=dynamicObject.getString("ysq_proc_code");

        String proVer=dynamicObject.getString("ysq_proc_ver");

        String proOrg=dynamicObject.getString("org");


        // Both link columns cancel the default hyperlink action, so only the custom navigation
        // runs.
        if (YSQ_PRO_RUN_INFO.equals(args.getHyperLinkClickEvent().getFieldName())){

            args.setCancel(true);

            //ysq_rpa_process_run_info
            Map map=new HashMap();

            // The modal run-info dialog gets the version's code, version and org plus
            // contactVersion=true; its close callback returns the chosen job type.
            map.put("ysq_proc_code",proCode);
            map.put("ysq_proc_ver",proVer);
            map.put("org",proOrg);
            map.put("contactVersion",true);


            FormShowParameter formShowParameter=new FormShowParameter();

            formShowParameter.setFormId("ysq_rpa_process_run_info");

            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

            formShowParameter.setCustomParams(map);

            formShowParameter.setCloseCallBack(new CloseCallBack(this,YSQ_CLOSEBACK_PROCESS));


            this.getView().showForm(formShowParameter);

        }

        if ("ysq_dispatch_time".equals(args.getHyperLinkClickEvent().getFieldName())){

            args.setCancel(true);

            //查找流程的定时调度
            QFilter codeFilter = new QFilter("ysq_proc_code",QCP.equals,proCode);

            QFilter versionFilter = new QFilter("ysq_proc_ver",QCP.equals,proVer);

            DynamicObjectCollection query = QueryServiceHelper.query(SCHEDULE_PAGE_ID, "id", new QFilter[]{codeFilter, versionFilter});

            // The schedule count picks the target. With 0, a new schedule bill opens prefilled
            // through routerParam; with 1, that schedule bill opens by its id; with more than 1,
            // the schedule list opens.
            int schTime = query.size();

            //不超过1条时跳转单据
            if (schTime<=1){

                BillShowParameter showParameter=new BillShowParameter();

                if (schTime==0){

                    showParameter.setCustomParam("routerParam",new ProcessVersionDTO(proCode,proVer));
                }
                if (schTime==1){

                    DynamicObject singleSchedule = query.get(0);

                    showParameter.setPkId(singleSchedule.get("id"));
                }

                showParameter.setFormId(SCHEDULE_PAGE_ID);

                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                this.getView().showForm(showParameter);

            }

            //大于1跳转列表
            if (schTime>1){

                ListShowParameter showParameter=new ListShowParameter();

                showParameter.setBillFormId(SCHEDULE_PAGE_ID);

                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                // The schedule list receives the code and version as custom parameters named
                // proCode and proVer.
                showParameter.setCustomParam("proCode",proCode);
                showParameter.setCustomParam("proVer",proVer);

                this.getView().showForm(showParameter);

            }

        }


    }

    /**
     * close back 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);

        // Acts only on the run-info dialog's callback when it has return data; the returned map is
        // read for jobType, proCode, proVer and proOrg.
        if (StringUtils.equals(closedCallBackEvent.getActionId()  , YSQ_CLOSEBACK_PROCESS)
                && null!=closedCallBackEvent.getReturnData()) {

            HashMap<String,String > returnData=(HashMap)closedCallBackEvent.getReturnData();

            String jobType = returnData.get("jobType");
            String proCode = returnData.get("proCode");
            String proVer = returnData.get("proVer");
            String proOrg=returnData.get("proOrg");


            // jobType "run" lists jobs in any of six statuses: running, stopping, success, failed,
            // stopped and run timeout. A jobType other than run or fail opens nothing.
            if (StringUtils.equals(jobType, "run")){

                ArrayList<String> list=new ArrayList<>();

                list.add(RpaJobStatusEnums.RUNNING.getCode());
                list.add(RpaJobStatusEnums.STOPPING.getCode());
                list.add(RpaJobStatusEnums.SUCCESS.getCode());
                list.add(RpaJobStatusEnums.FAILED.getCode());
                list.add(RpaJobStatusEnums.STOPPED.getCode());
                list.add(RpaJobStatusEnums.RUN_OUTTIME.getCode());


                Map<String, Object> map=new HashMap<>();

                map.put("org",proOrg);
                map.put("ysq_proc_code",proCode);
                map.put("ysq_proc_ver",proVer);
                map.put("jobStatus",list);
                map.put("contactVersion",true);

                toJobListPage(map);
            }

            // jobType "fail" narrows the job list to failed jobs only.
            if (StringUtils.equals(jobType, "fail")){

                ArrayList<String> list=new ArrayList<>();

                list.add(RpaJobStatusEnums.FAILED.getCode());

                Map<String, Object> map=new HashMap<>();

                map.put("org",proOrg);
                map.put("ysq_proc_code",proCode);
                map.put("ysq_proc_ver",proVer);
                map.put("jobStatus",list);
                map.put("contactVersion",true);

                toJobListPage(map);
            }



        }

    }

    /**
     * Opens the job list in a new main tab, passing the org, code, version, status list and
     * contactVersion flag as custom parameters.
     */
    private void toJobListPage(Map<String, Object> map) {

        ListShowParameter listShowParameter=new ListShowParameter();

        listShowParameter.setBillFormId("ysq_rpa_job");

        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        listShowParameter.setCustomParams(map);

        this.getView().showForm(listShowParameter);

    }
}
