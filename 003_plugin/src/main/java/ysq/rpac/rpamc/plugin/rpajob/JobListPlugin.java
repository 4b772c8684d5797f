/*
 * Handles the list page of RPA job records (`ysq_rpa_job`). Before a toolbar action runs, it
 * checks how many rows are selected and what status each job has. Delete, cancel and stop clicks
 * are held back and shown as a confirmation, and `confirmCallBack` runs the operation only on Yes.
 * The list refreshes after most operations, and two job status tasks run each time list data is
 * packaged. Exports are post-processed: row values are rewritten after the query, and the duration
 * columns of the written xlsx are rewritten. A hyperlink on a row opens a file list filtered by
 * that job's number.
 */
package ysq.rpac.rpamc.plugin.rpajob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.task.JobStatusCacheTask;
import ysq.rpac.rpamc.common.task.JobStatusChangeTask;
import ysq.rpac.rpamc.common.utils.ExecPoiUtils;
import ysq.rpac.rpamc.common.utils.KdPageUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * 流程任务列表插件
 */
public class JobListPlugin extends AbstractListPlugin {

    /**
     * Used at debug level for job loads and user lookups that fail, and at warn level when
     * rewriting the export file fails.
     */
    private static Log log = LogFactory.getLog(JobListPlugin.class);

    /**
     * Toolbar whose item clicks are registered in `registerListener`, so its items reach
     * `beforeItemClick` and `itemClick`.
     */
    private static String KEY_MAINBAR = "toolbarap";

    /**
     * Key of the list control that every handler reads selected rows from.
     */
    private static final String BILLLISTAP = "billlistap";

    //删除
    private static String YSQ_BTN_JOBDEL = "tbldel";
    //取消
    private static String YSQ_BTN_CANCEL = "ysq_cancel";
    //停止
    private static String YSQ_BTN_STOP = "ysq_btn_stop";
    //重发
    private static String YSQ_BTN_RESTART = "ysq_btn_restart";
    //查看日志
    private static String YSQ_JOB_LOG = "ysq_btn_log";
    //查看异常
    private static String YSQ_JOB_ERROR_LOG = "ysq_btn_error_log";
    //流程任务执行日志
    private static String YSQ_RPA_JOB_LOG = "ysq_rpa_job_log";
    //异常记录
    private static String YSQ_RPA_JOB_FAIL = "ysq_rpa_job_fail";

    private static String PENDING_TIME_ESC = "ysq_pending_time_desc";

    //流程运行时长
    private static String RUN_TIME_ESC = "ysq_run_time_sec_desc";

    /**
     * Form id of the list opened from a row hyperlink.
     */
    private static String YSQ_RPA_SFILE = "ysq_rpa_sfile";

    /**
     * Callback id attached to the form opened from a hyperlink, so closing it reports back to this
     * plugin under this key.
     */
    private static String YSQ_RPA_SFILE_BACK = "ysq_rpa_sfile_back";

    /**
     * Registers the main toolbar for item clicks after the base registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(KEY_MAINBAR);


    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Guards each toolbar item by its key. Delete, cancel and stop always end with
     * `setCancel(true)`: they either show a tip, or show a confirmation whose callback id is the
     * operation key. The operation therefore runs only later through `confirmCallBack`. The
     * restart and view branches let the click continue once their checks pass.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (StringUtils.equals(YSQ_BTN_JOBDEL, evt.getItemKey())) { //删除
            BillList list = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            int size = selectedRows.size();
            // An empty selection stops the delete before any confirmation is shown.
            if (size <= 0) {
                this.getView().showTipNotification("未选择相应数据。");
                evt.setCancel(true);
                return;
            }
            // For three selected rows the text reads "删除选中的3条记录后将无法恢复...", with `size` filled into
            // `%s`.
            String msg = String.format("删除选中的%s条记录后将无法恢复.确定要删除改记录吗？", size);
            // The click waits for the answer: confirmCallBack runs the item's operation on Yes.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(evt.getOperationKey(), this);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
            evt.setCancel(true);
        } else if (StringUtils.equals(YSQ_BTN_CANCEL, evt.getItemKey())
                || StringUtils.equals(YSQ_BTN_STOP, evt.getItemKey())) {//取消或 停止
            //行选中方式
            BillList list = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            int size = selectedRows.size();
            // With one row, its status is read by primary key. `query.get(0)` expects the job
            // still to exist.
            if (size == 1) {
                //判断选中数据的状态
                String jobId = selectedRows.get(0).getPrimaryKeyValue().toString();
                Long lJobId = Long.valueOf(jobId);
                QFilter qFilter = new QFilter("id", "=", lJobId);
                DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_job", "ysq_status", new QFilter[]{qFilter});
                DynamicObject dynamicObject = query.get(0);
                String jobStatus = dynamicObject.getString("ysq_status");
                // Cancel is allowed only for PENDING jobs, and stop only for RUNNING jobs.
                if (StringUtils.equals(YSQ_BTN_CANCEL, evt.getItemKey())
                        && !RpaJobStatusEnums.PENDING.getCode().equals(jobStatus)) {
                    this.getView().showTipNotification("仅等待运行中的流程任务可执行取消操作。");
                    evt.setCancel(true);
                    return;
                }
                if (StringUtils.equals(YSQ_BTN_STOP, evt.getItemKey())
                        && !RpaJobStatusEnums.RUNNING.getCode().equals(jobStatus)) {
                    this.getView().showTipNotification("仅正在运行中的流程任务可执行停止操作。");
                    evt.setCancel(true);
                    return;
                }

            } else if (size > 1) {
                //判断选中的数据的状态是否一致，状态一致的话弹出对应的提示信息
                List<Long> jobIdList = new ArrayList<>();
                for (ListSelectedRow selectedRow : selectedRows) {
                    String strId = selectedRow.getPrimaryKeyValue().toString();
                    Long lId = Long.valueOf(strId);
                    jobIdList.add(lId);
                }
                QFilter qFilter = new QFilter("id", "in", jobIdList);
                DynamicObjectCollection jobCollection = QueryServiceHelper.query("ysq_rpa_job", "ysq_status", new QFilter[]{qFilter});
                // If the query returns one row or none, the status checks are skipped and the
                // confirmation below is shown.
                if (jobCollection != null && jobCollection.size() > 1) {
                    String firstJobStatus = jobCollection.get(0).getString("ysq_status");
                    for (int i = 1; i < jobCollection.size(); i++) {
                        if (!firstJobStatus.equals(jobCollection.get(i).getString("ysq_status"))) {
                            if (StringUtils.equals(YSQ_BTN_CANCEL, evt.getItemKey())) {
                                this.getView().showTipNotification("运行状态不一致。仅等待运行中的流程任务可执行取消操作。");
                            } else if (StringUtils.equals(YSQ_BTN_STOP, evt.getItemKey())) {
                                this.getView().showTipNotification("运行状态不一致。仅正在运行中的流程任务可执行停止操作。");
                            }
                            evt.setCancel(true);
                            return;
                        }
                    }
                    if (StringUtils.equals(YSQ_BTN_CANCEL, evt.getItemKey())) {
                        if (!StringUtils.equals(firstJobStatus, RpaJobStatusEnums.PENDING.getCode())) {
                            this.getView().showTipNotification("仅等待运行中的流程任务可执行取消操作。");
                            evt.setCancel(true);
                            return;
                        }
                    } else if (StringUtils.equals(YSQ_BTN_STOP, evt.getItemKey())) {
                        if (!StringUtils.equals(firstJobStatus, RpaJobStatusEnums.RUNNING.getCode())) {
                            this.getView().showTipNotification("仅正在运行中的流程任务可执行停止操作。");
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
            }

            String msg = "";
            if (StringUtils.equals(YSQ_BTN_CANCEL, evt.getItemKey())) {
                msg = "是否取消该条流程任务？";
            } else if (StringUtils.equals(YSQ_BTN_STOP, evt.getItemKey())) {
                msg = "是否停止该条流程任务？";
            }

            // A size of zero gets here because neither size branch above ran for it.
            if (size <= 0) {
                this.getView().showTipNotification("请选择要执行的数据。");
                evt.setCancel(true);
                return;
            }
            // The operation key becomes the callback id, which `confirmCallBack` invokes on Yes.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(evt.getOperationKey(), this);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
            evt.setCancel(true);

        } else if (StringUtils.equals(YSQ_BTN_RESTART, evt.getItemKey())) {//重试
            BillList list = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            int size = selectedRows.size();
            // Restart needs exactly one selected row. Its status is not read here, so with one row
            // the click goes on to its operation.
            if (size != 1) {
                this.getView().showTipNotification("请选择一条“已失败”的任务进行操作。");
                evt.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(YSQ_JOB_LOG, evt.getItemKey())) {//查看日志
            // `checkRows` has already cancelled the click and shown a tip unless exactly one row
            // is selected.
            if (!this.checkRows(evt)) {
                return;
            }
            BillList list = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRowCollection rows = list.getSelectedRows();
            ListSelectedRow row = rows.get(0);
            // The selected row's string form is used as the key for `loadSingle`. The error-view
            // branch does the same.
            String id = row.toString();
            DynamicObject dynamicObject = null;
            // A load that throws is logged at debug and treated like a missing job.
            try {
                dynamicObject = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_job");
            } catch (Exception e) {
                log.debug(e.getMessage());
                dynamicObject = null;
            }
            if (null == dynamicObject) {
                this.getView().showTipNotification("只能查看运行成功、运行失败、准备停止、正在运行、已停止状态的日志记录。");
                evt.setCancel(true);
                return;
            }
            String status = dynamicObject.getString("ysq_status");
            // Logs can be opened for six statuses: success, failed, running, stopping, stopped and
            // run-outtime.
            if (!StringUtils.equals(status, RpaJobStatusEnums.SUCCESS.getCode())
                    && !StringUtils.equals(status, RpaJobStatusEnums.FAILED.getCode())
                    && !StringUtils.equals(status, RpaJobStatusEnums.RUNNING.getCode())
                    && !StringUtils.equals(status, RpaJobStatusEnums.STOPPING.getCode())
                    && !StringUtils.equals(status, RpaJobStatusEnums.STOPPED.getCode())
                    && !StringUtils.equals(status, RpaJobStatusEnums.RUN_OUTTIME.getCode())) {
                this.getView().showTipNotification("只能查看运行成功、运行失败、准备停止、正在运行、已停止状态的日志记录。");
                evt.setCancel(true);
                return;
            }
            Long lid = dynamicObject.getLong("id");
            // The job id goes to the modal log form as the custom parameter "id".
            Map<String, Object> map = new HashMap<>();
            map.put("id", lid);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(YSQ_RPA_JOB_LOG);
            showParameter.setCustomParams(map);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(YSQ_JOB_ERROR_LOG, evt.getItemKey())) {//查看错误异常
            if (!this.checkRows(evt)) {
                return;
            }
            BillList list = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRowCollection rows = list.getSelectedRows();
            ListSelectedRow row = rows.get(0);

            DynamicObject dynamicObject = null;
            try {
                dynamicObject = BusinessDataServiceHelper.loadSingle(row.toString(), "ysq_rpa_job");
            } catch (Exception e) {
                log.debug(e.getMessage());
                dynamicObject = null;
            }
            if (null == dynamicObject) {
                this.getView().showTipNotification("该条任务已不存在。");
                evt.setCancel(true);
                return;
            }
            String status = dynamicObject.getString("ysq_status");
            String content = dynamicObject.getString("ysq_exception_content_tag");
            // The exception view needs the job to be FAILED and to have a non-blank exception
            // content tag, checked in that order.
            if (!StringUtils.equals(status, RpaJobStatusEnums.FAILED.getCode())) {
                this.getView().showTipNotification("只能查看已失败状态的异常记录。");
                evt.setCancel(true);
                return;
            }
            if (StringUtils.isBlank(content)) {
                this.getView().showTipNotification("该条任务暂无异常记录。");
                evt.setCancel(true);
                return;
            }

            String procName = dynamicObject.getString("ysq_proc_name");
            String procVer = dynamicObject.getString("ysq_proc_ver");
            String exceptionName = dynamicObject.getString("ysq_exception_name");
            String exceptionContentTag = dynamicObject.getString("ysq_exception_content_tag");


            // The four values go to the modal failure form as custom parameters, keyed by the same
            // field names they were read from.
            Map<String, Object> map = new HashMap<>();
            map.put("ysq_proc_name", procName);
            map.put("ysq_proc_ver", procVer);
            map.put("ysq_exception_name", exceptionName);
            map.put("ysq_exception_content_tag", exceptionContentTag);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(YSQ_RPA_JOB_FAIL);
            showParameter.setCustomParams(map);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if (StringUtils.equals(YSQ_JOB_ERROR_LOG, itemKey)) {//查看错误异常
            BillList list = (BillList) this.getControl(BILLLISTAP);
            list.getSelectedRows();

        }
    }

    /**
     * `e.getCallBackId()` is the operation key given to `ConfirmCallBackListener` in
     * `beforeItemClick`. On Yes that held-back operation is invoked now, while any other answer or
     * a blank id does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes && StringUtils.isNotBlank(e.getCallBackId())) {
            this.getView().invokeOperation(e.getCallBackId());
        }
    }

    /**
     * Refreshes the list after operations. "canceljob" triggers a refresh in the first check and
     * again in the second when its source is not `ExportList`. The "refresh" operation is excluded
     * so that a refresh does not invoke itself again.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 取消
        if (operateKey.equals("canceljob")) {
            this.getView().invokeOperation("refresh");
        }
        if (!StringUtils.equals(operateKey, "refresh")) {
            Object source = afterDoOperationEventArgs.getSource();
            // 导出操作后不刷新列表
            if (!(source instanceof ExportList)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Runs the cache task and then the change task, in that order, each time list data is packaged
     * for display.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        JobStatusCacheTask jobStatusCacheTask = new JobStatusCacheTask();
        jobStatusCacheTask.doTask();
        JobStatusChangeTask jobStatusChangeTask = new JobStatusChangeTask();
        jobStatusChangeTask.doTask();
    }

    /**
     * Rewrites the two duration columns of the exported xlsx in place. The whole file is read into
     * a POI workbook, and only the first sheet is passed to `ExecPoiUtils.fieldModify`. The
     * workbook is then written back over the same file. Any failure is logged at warn level and
     * leaves the exported file as it was written.
     */
    public void afterExportFile(ExportFileEvent e) {
        e.getCustomHeaderMap();
        File file = e.getFile();
        if (file != null) {
            try (FileInputStream fis = new FileInputStream(file)) {
                Workbook wb = new XSSFWorkbook(fis);
                Sheet sheet = wb.getSheetAt(0);
                boolean hasTitle = ExecPoiUtils.checkTitle(sheet);
                // Row index handed to `fieldModify`: 1 by default, or 4 when `checkTitle` reports
                // a title on the sheet.
                int line = 1;
                if (hasTitle) {
                    line = 4;
                }
                ExecPoiUtils.fieldModify(wb, sheet, "运行时长", line);
                ExecPoiUtils.fieldModify(wb, sheet, "等待时长", line);

                // The output stream is opened only after `XSSFWorkbook` has read the input, so
                // truncating the same file does not cut off the data being read.
                FileOutputStream out = new FileOutputStream(file);
                wb.write(out);
                wb.close();
                out.close();
            } catch (Throwable ex) {
                log.warn("导出任务数据失败：" + ex.getMessage());
            }
        }
    }


    /**
     * Adjusts each queried export row before it is written. The robot name is wrapped in a
     * `LocaleString` with only its zh_CN value set. A job type of "plan" is kept as it is; any
     * other value is parsed as a user id and replaced by that user's name. Example: "10086"
     * becomes `UserUtils.getUserName(10086L)`. A value that does not parse is left unchanged and
     * logged at debug.
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] datas = e.getQueryValues();
        for (DynamicObject data : datas) {
            //先将执行人id转实名
            String jobType = data.getString("ysq_job_type");
            //先将机器人变为多语言
            String robotName = data.getString("ysq_curr_robot_name");
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue_zh_CN(robotName);
            data.set("ysq_curr_robot_name", localeString);
            //判断是计划还是任务启动的
            if (!"plan".equals(jobType)){
                    try {
                        Long userId = Long.parseLong(jobType);
                        String userName = UserUtils.getUserName(userId);
                        data.set("ysq_job_type", userName);
                    }catch (Exception exception){
                        log.debug(exception.getMessage());
                    }
            }
        }
    }

    /**
     * Cancels the default hyperlink action and opens the job's file list instead. The job is
     * looked up by the clicked row's primary key, and its job number is passed as a parameter to
     * the list opened in a new main tab. Nothing opens when the event, row or key is null.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        if (hyperLinkClickEvent != null) {
            ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
            if (currentRow != null) {
                Object primaryKeyValue = currentRow.getPrimaryKeyValue();
                if (primaryKeyValue != null) {
                    Long lid = Long.valueOf(primaryKeyValue.toString());
                    QFilter idFilter = new QFilter("id", "=", lid);
                    // `queryOne` reads the field list from `YsqRpaJobConstant.selAllFileds()`, but
                    // only "ysq_job_no" is used below.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(), new QFilter[]{idFilter});
                    Map<String, Object> map = new HashMap<>();
                    map.put("ysq_job_no", dynamicObject.getString("ysq_job_no"));
                    FormShowParameter formShowParameter = KdPageUtils.toListPage(YSQ_RPA_SFILE, ShowType.MainNewTabPage, map);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this,YSQ_RPA_SFILE_BACK));
                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }

    /**
     * Returns true only when exactly one row is selected. For zero or several rows it shows a tip,
     * cancels the click and returns false.
     */
    private boolean checkRows(BeforeItemClickEvent evt) {
        BillList list = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        int size = selectedRows.size();
        if (size > 1) {
            this.getView().showTipNotification("只能选择一条数据。");
            evt.setCancel(true);
            return false;
        } else if (size == 0) {
            this.getView().showTipNotification("请选择要执行的数据。");
            evt.setCancel(true);
            return false;
        }
        return true;
    }

}
