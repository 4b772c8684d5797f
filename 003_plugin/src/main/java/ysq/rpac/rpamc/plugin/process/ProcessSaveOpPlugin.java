/*
 * Runs when an operation's transaction begins and keeps related records in step with each
 * ysq_rpa_process entity passed in. For a process id not yet stored, it fills the bill number,
 * timestamps and release status on the entity and writes a matching ysq_rpa_process_ver row. If
 * another process already uses the same code, that process and its versions are deleted first, and
 * afterwards the schedules and pending jobs of the code are repointed or cancelled. For an id
 * already stored, only the ysq_process_schedule rows of its code are refreshed.
 */
package ysq.rpac.rpamc.plugin.process;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.constant.YsqScheduleConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.servicehelper.ProcessServiceHelper;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

public class ProcessSaveOpPlugin extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(ProcessSaveOpPlugin.class);

    /**
     * Upper bound on bill-number clashes in saveProcess. The counter rises after each taken number
     * and the exception is thrown once it exceeds this value, so up to 100001 candidates are
     * tried.
     */
    public static final int COUNT = 100000;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                this.getDataEntities();
            }
        });
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            Long procId = dynamicObject.getLong("id");
            QFilter idFilter=new QFilter("id","=",procId);
            //是否是新增操作--查找是否存在该data
            boolean processExists = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{idFilter});
            String procCode = dynamicObject.getString("ysq_proc_code");
            String procVer = dynamicObject.getString("ysq_proc_ver");
            String procName = dynamicObject.getString("ysq_proc_name");
            String procParam = dynamicObject.getString("ysq_param_tag");
            // Only an id not yet stored takes this path. A stored id only gets its schedules
            // refreshed below, with no new bill number or version row.
            if (!processExists){
                dynamicObject.set("id",procId);
                /**判断该流程编码是否存在**/
                QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
                QFilter[] procFilter = new QFilter[]{procCodeFilter};
                boolean exists = QueryServiceHelper.exists("ysq_rpa_process", procFilter);
                // The same code under a different id means this record replaces an earlier
                // process. The old rows are deleted before new ones are written, so
                // saveProcessVer, which looks up versions by the new id, finds none and saves a
                // fresh row.
                if (exists){
                    QFilter qFilter = new QFilter("ysq_proc_code", "=", procCode);
                    // Attachments are removed here under the replaced process, and below under the
                    // id of the first version row found for the code; versions beyond the first
                    // keep their attachments.
                    AttachmentServiceHelper.remove("ysq_rpa_process", QueryServiceHelper.queryOne("ysq_rpa_process", "id",
                            new QFilter[]{qFilter}).getLong("id"));
                    DeleteServiceHelper.delete("ysq_rpa_process",new QFilter[]{qFilter} );
                    DynamicObjectCollection versions = QueryServiceHelper.query("ysq_rpa_process_ver",
                            YsqProcessVerConstant.selAllFileds(), new QFilter[]{qFilter});
                    if (versions.size()>0){
                        AttachmentServiceHelper.remove("ysq_rpa_process_ver",versions.get(0).getLong("id") );
                    }
                    DeleteServiceHelper.delete("ysq_rpa_process_ver",new QFilter[]{qFilter});

                    // Order matters here. saveProcess sets ysq_work_status to release, which
                    // saveProcessVer then copies into the version row. Schedules then receive the
                    // new id, and pending jobs of the code are cancelled last.
                    saveProcess(dynamicObject);
                    saveProcessVer(dynamicObject);
                    uploadSchdule(procCode,procId,procVer,procName,procParam);
                    cancle(procCode);
                }else {
                    saveProcess(dynamicObject);
                    saveProcessVer(dynamicObject);
                }
            }else {
                uploadSchdule(procCode,procId,procVer,procName,procParam);
            }
        }
    }

    /**
     * Cancels ysq_rpa_job rows of the code still in PENDING status. A job whose number checkHasJob
     * reports is left alone with a log line. So is a job for which handChacheStatusCheck returns
     * true. Otherwise the status is set to CANCELLED through JobStatusCache. A failure there is
     * logged at debug level and swallowed, so the remaining jobs are still handled.
     */
    private void cancle(String procCode) {
        /**废弃任务**/
        QFilter procCodeFilter2 = new QFilter("ysq_proc_code", "=", procCode);
        QFilter statusFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
        DynamicObject[] jobs = BusinessDataServiceHelper.load("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(),
                new QFilter[]{procCodeFilter2, statusFilter});
        if (jobs!=null&&jobs.length>0) {
            for (DynamicObject job : jobs) {
                String jobNo = job.getString("ysq_job_no");
                Long jobId = job.getLong("id");
                boolean isExist = RobotPendingJobProducer.getInstance().checkHasJob(jobNo, null);
                if (isExist){
                    log.info("任务已被领取，仅等待运行中的流程任务可执行取消操作。");
                }else {
                    boolean statusChanged = JobStatusCache.getInstance().handChacheStatusCheck(jobId, jobNo, RpaJobStatusEnums.PENDING.getCode(), getClass().getName());
                    if (statusChanged) {
                        log.info("修改动作已提交，请勿重复提交。");
                    } else {
                        try {
                            JobStatusCache.getInstance().handChacheStatus(jobId, jobNo, RpaJobStatusEnums.CANCELLED.getCode(), getClass().getName());
                        } catch (Exception e) {
                            log.debug("exc: 任务id：{}，jobNO：{}，要改成状态：{}，已提交，本次不提交队列。修改时间：{}", jobId, jobNo, RpaJobStatusEnums.CANCELLED.getCode(), new Date());
                        }
                    }
                }
            }
        }
    }

    /**
     * Points each schedule with this process code at the saved process by setting its process id,
     * version, name and parameter tag. All matching schedules are stored in one update call, and
     * nothing is written when none match.
     */
    private void uploadSchdule(String procCode, Long procId, String procVer, String procName,String procParam) {
        /**修改调度配置表中的流程信息**/
        QFilter qFilter = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObject[] schedules = BusinessDataServiceHelper.load("ysq_process_schedule", YsqScheduleConstant.selAllFileds(), new QFilter[]{qFilter});
        if (schedules!=null&&schedules.length>0) {
            String paramBase64 = procParam;
            // A null or blank tag is stored unchanged; only a non-blank one goes through
            // IsearchFileUtils.paramsBase64.
            if (StringUtils.isNotBlank(procParam))
            {
                paramBase64 = IsearchFileUtils.paramsBase64(procParam);
            }
            for (DynamicObject sch : schedules) {
                sch.set("ysq_proc_fid",procId);
                sch.set("ysq_proc_ver",procVer);
                sch.set("ysq_proc_name",procName);
                sch.set("ysq_sch_param_tag",paramBase64);
            }
            SaveServiceHelper.update(schedules);
        }
    }


    /**
     * Only sets fields on the entity and saves nothing itself. A bill number is generated only
     * when the current one is blank. Each candidate is checked against ysq_rpa_process and retried
     * on a clash. The status-change time, publish time and work status are set on every call.
     */
    private void saveProcess(DynamicObject dynamicObject)
    {
        String existingBillNo = dynamicObject.get("billno").toString();
        /**生成流程编号**/
        if (StringUtils.isBlank(existingBillNo))
        {
            int attempt = 0;
            while (true)
            {
                String billNo = getBillNo();
                QFilter qFilter = new QFilter("billno", "=", billNo);
                QFilter[] qFilters = new QFilter[]{qFilter};
                boolean exists = QueryServiceHelper.exists("ysq_rpa_process", qFilters);
                if (!exists)
                {
                    dynamicObject.set("billno",billNo);
                    break;
                }
                ++attempt;
                if (attempt>COUNT)
                {
                    throw new KDException("流程编号生成异常，请联系管理员。");
                }
            }
        }
        dynamicObject.set("ysq_status_ctime",new Date());
        dynamicObject.set("ysq_publish_time",new Date());
        dynamicObject.set("ysq_work_status","release");
    }

    /**
     * Builds a number of the form RPAprocess_<yyyyMM>_<five digits>. The suffix scales
     * Math.random() into the range 10000 to 99999; for example, 0.12345 * 90000 + 10000 = 21110.5,
     * which truncates to 21110. Uniqueness is checked by the caller.
     */
    private String getBillNo()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        String format = sdf.format(new Date());
        int suffix = (int) (Math.random() * 90000 + 10000);
        String billNo = "RPAprocess" + "_" + format + "_" + suffix;
        return billNo;
    }


    /**
     * Writes the version row for the process id. It copies the descriptive fields from the entity,
     * marks the row active and sets the creator to the current user. If a row with this
     * ysq_proc_fid exists, its id is reused and the row is updated; otherwise a new row is saved
     * with publish and status-change times.
     */
    private void saveProcessVer(DynamicObject dynamicObject)
    {
        Long procId = (Long) dynamicObject.get("id");
        QFilter qFilter = new QFilter("ysq_proc_fid", "=", procId);
        DynamicObject existingVer = QueryServiceHelper.queryOne("ysq_rpa_process_ver", "id", new QFilter[]{qFilter});
        DynamicObject procVerObject = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process_ver");
        procVerObject.set("ysq_proc_fid",procId);
        procVerObject.set("ysq_proc_name",dynamicObject.get("ysq_proc_name"));
        procVerObject.set("ysq_proc_code",dynamicObject.get("ysq_proc_code"));
        procVerObject.set("ysq_proc_file",dynamicObject.get("ysq_proc_file"));
        procVerObject.set("ysq_proc_ver",dynamicObject.get("ysq_proc_ver"));
        procVerObject.set("ysq_is_activity","yes");
        procVerObject.set("ysq_proc_desc",dynamicObject.get("ysq_proc_desc"));
        procVerObject.set("ysq_work_status",dynamicObject.get("ysq_work_status"));
        procVerObject.set("ysq_pro_change",dynamicObject.get("ysq_pro_change"));
        procVerObject.set("ysq_studio_ver",dynamicObject.get("ysq_studio_ver"));
        procVerObject.set("ysq_param_tag",dynamicObject.get("ysq_param_tag"));

        Long userId = RequestContext.get().getCurrUserId();

        // The version's org stays unset when the process has no org.
        DynamicObject orgObj = dynamicObject.getDynamicObject("org");
        if (orgObj!=null)
        {
            Long orgId = orgObj.getLong("id");
            procVerObject.set("org", orgId);
        }

        procVerObject.set("creator", userId);

        if (existingVer!=null)
        {
            procVerObject.set("id",existingVer.get("id"));
            SaveServiceHelper.update(new DynamicObject[]{procVerObject});
        }
        else
        {
            procVerObject.set("ysq_publish_time",new Date());
            procVerObject.set("ysq_status_ctime",new Date());
            SaveServiceHelper.save(procVerObject.getDataEntityType(), new DynamicObject[]{procVerObject});
        }
        // Runs after every version write, update or insert alike, with the fixed argument start.
        ProcessServiceHelper.checkProcExistAndStartSchedule("start");
    }
}
