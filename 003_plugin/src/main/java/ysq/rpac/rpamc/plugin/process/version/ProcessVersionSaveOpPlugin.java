/*
 * Runs inside the save transaction for process versions to keep the process definition, its
 * versions, schedules and pending jobs consistent. For a version not yet stored, it first creates
 * the process definition when no process has its code. Then, if a version with the same code and
 * number already exists, it removes that version's attachments and record, refreshes matching
 * schedules and cancels matching pending jobs through the job status cache. Every entity, new or
 * existing, then passes through saveProcessVersion, which copies the process bill number onto it,
 * renames the process and all its versions when the name changed, and sets publish and status
 * fields.
 */
package ysq.rpac.rpamc.plugin.process.version;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.constant.YsqScheduleConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.PermOrgsUtils;

/**
 * @Description: 流程版本，生成流程
 */
public class ProcessVersionSaveOpPlugin extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(ProcessVersionSaveOpPlugin.class);
    /**
     * Upper bound on bill number retries in saveProcess; the do-while makes COUNT + 1 attempts,
     * 100001 in all, before throwing.
     */
    public static final int COUNT = 100000;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractValidator abstractValidator = new AbstractValidator() {
            @Override
            public void validate() {
                // The validator only reads the data entities and adds no error message, so it does
                // not stop the operation.
                this.getDataEntities();
            }
        };
        e.addValidator(abstractValidator);
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //开启事务传递数据
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            Long procVerId = dynamicObject.getLong("id");
            QFilter idFilter = new QFilter("id", "=", procVerId);
            //判断当前版本是否为新增
            boolean processVerExists = QueryServiceHelper.exists("ysq_rpa_process_ver", new QFilter[]{idFilter});
            //获取RPA流程定义名称code
            String procCode = dynamicObject.getString("ysq_proc_code");
            //获取RPA流程版本号
            String procVer = dynamicObject.getString("ysq_proc_ver");
            // For a new version procId stays null when the process already exists, and
            // saveProcessVersion then finds the process by code instead of by id.
            if (!processVerExists) {
                Long procId = null;
                //条件判断，当前创建的RPA流程是否已经存在
                if (!processExist(procCode)) {
                    //流程不存在时，生成一个新的RPA流程
                    procId = saveProcess(dynamicObject);
                }
                //判断当前是否存在同名的版本
                QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
                QFilter versionFilter = new QFilter("ysq_proc_ver", "=", procVer);
                boolean existsSameVersion = QueryServiceHelper.exists("ysq_rpa_process_ver", new QFilter[]{codeFilter, versionFilter});
                // The overwritten version's attachments are removed first, while its id can still
                // be queried, then its record is deleted, and schedules and pending jobs tied to
                // that code and version are updated.
                if (existsSameVersion) {
                    //删除附件，防止重复上传
                    AttachmentServiceHelper.remove("ysq_rpa_process_ver", QueryServiceHelper.queryOne("ysq_rpa_process_ver", "id",
                            new QFilter[]{codeFilter, versionFilter}).getLong("id"));
                    //删除被覆盖的版本
                    DeleteServiceHelper.delete("ysq_rpa_process_ver", new QFilter[]{codeFilter, versionFilter});
                    //修改调度
                    uploadSchedule(procCode, procVer, dynamicObject.getString("ysq_proc_name"),
                            dynamicObject.getString("ysq_param_tag"));
                    //修改任务状态
                    cancel(procCode,procVer);
                }
                //生成RPA流程版本
                saveProcessVersion(dynamicObject, procId);
            } else {
                //修改流程版本
                saveProcessVersion(dynamicObject, null);
            }
        }
    }


    /**
     * @Description 判断定义名称是否存在
     * @Param [procCode]
     * @Return {@link Boolean}
     */
    private Boolean processExist(String procCode) {
        // True when any process definition already uses this code.
        QFilter proCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        Boolean exist = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[]{proCodeFilter});
        return exist;
    }
    /**
     * @Description 判断同名的版本是否存在
     * @Param [procCode, procVersion]
     * @Return {@link Boolean}
     */
    private Boolean processOfVersionExist(String procCode, String procVersion) {
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        QFilter procVersionFilter = new QFilter("ysq_proc_ver", "=", procVersion);
        Boolean exist = QueryServiceHelper.exists("ysq_rpa_process_ver", new QFilter[]{procCodeFilter,procVersionFilter});
        return exist;
    }

    /**
     * @Description 保存流程定义
     * @Param [dynamicObject]
     * @Return {@link Long}
     */
    private Long saveProcess(DynamicObject dynamicObject) {
        // The new process is filled from the version's fields and saved at once, so its id can be
        // returned to link the version.
        DynamicObject emptyObject = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
        String billNo="";
        //重复主键时再次生成
        int i = 0;
        // A random bill number may collide with an existing process; each collision draws a new
        // number, and returning ends the loop at the first free one.
        do {
            billNo = getBillNo();
            //判断是否重复
            QFilter qFilter = new QFilter("billno", "=", billNo);
            QFilter [] qFilters = {qFilter};
            boolean exists = QueryServiceHelper.exists("ysq_rpa_process", qFilters);
            if (!exists) {
                emptyObject.set("billno", billNo);
                emptyObject.set("ysq_status_ctime", new Date());
                emptyObject.set("ysq_publish_time", new Date());
                emptyObject.set("ysq_work_status", "release");//工作状态(初始无，生效时启用，停用分支时禁用)(发布)
                emptyObject.set("ysq_proc_ver", dynamicObject.get("ysq_proc_ver"));//最新版本号
                emptyObject.set("ysq_proc_code", dynamicObject.get("ysq_proc_code"));//流程代码(分支)
                emptyObject.set("ysq_proc_name", dynamicObject.get("ysq_proc_name"));//流程名称
                emptyObject.set("ysq_proc_desc", dynamicObject.get("ysq_proc_desc"));//流程描述
                Long userId = RequestContext.get().getCurrUserId();
                //创建人
                emptyObject.set("creator", userId);
                emptyObject.set("billstatus", "A");
                //处理机构，当前登录人默认
                emptyObject.set("org", PermOrgsUtils.processNewOrgId(userId,null));
                emptyObject.set("ysq_studio_ver", dynamicObject.get("ysq_studio_ver"));//版本(上面)
                emptyObject.set("ysq_pro_change", dynamicObject.get("ysq_pro_change"));
                emptyObject.set("ysq_proc_type", "common");//普通流程
                SaveServiceHelper.save(new DynamicObject[]{emptyObject});
                return emptyObject.getLong("id");
            }
        } while (++i <= COUNT);
        // Reached only when every attempt hit an existing bill number.
        throw new KDException("流程编号生成异常，请联系管理员。");
    }

    /**
     * @Description 流程版本新增
     * @Param [model, procId]
     */
    private void saveProcessVersion(DynamicObject model,Long procId) {
        //设置流程定义id
        if(procId!=null){
            // The version is linked through ysq_proc_fid only to a process created in this
            // transaction; otherwise the version keeps whatever ysq_proc_fid it already holds.
            model.set("ysq_proc_fid",procId);
            QFilter idFilter = new QFilter("id", "=", procId);
            DynamicObject process = QueryServiceHelper.queryOne
                    ("ysq_rpa_process", YsqProcessConstant.selAllFileds(), new QFilter[]{idFilter});
            model.set("billno", process.get("billno"));
        }else {
            // For an existing process the bill number is copied from the process with this
            // version's code, so each version carries its process's bill number.
            QFilter codeFilter = new QFilter("ysq_proc_code", "=",
                    model.getString("ysq_proc_code"));
            DynamicObject process = QueryServiceHelper.queryOne
                    ("ysq_rpa_process", YsqProcessConstant.selAllFileds(), new QFilter[]{codeFilter});
            model.set("billno", process.get("billno"));
        }
        //流程名称
        model.set("ysq_proc_name", model.getString("ysq_proc_name"));
        //修改定义名称，需要把版本中的名称全部改掉
        updateAllProcessName(model.getString("ysq_proc_code"),model.getString("ysq_proc_name"));

        //流程描述
        model.set("ysq_proc_desc", model.getString("ysq_proc_desc"));
        //流程发布时间
        model.set("ysq_publish_time", new Date());
        //状态维护时间
        model.set("ysq_status_ctime", new Date());
        //工作状态(初始无，生效时启用，停用分支时禁用)(发布)
        model.set("ysq_work_status", "release");
        //激活
        model.set("ysq_is_activity", "yes");
        model.set("ysq_param_tag", model.get("ysq_param_tag"));
        //单据状态
        model.set("billstatus", "A");
    }

    /**
     *  修改流程定义名称，对应流程版本定义名称
     */
    private void updateAllProcessName(String procCode,String name){
        QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
        // The process is loaded by code; when its stored name differs from the given name, the
        // process and every stored version with that code get the new name and are saved.
        DynamicObject process = BusinessDataServiceHelper.loadSingle("ysq_rpa_process",
                YsqProcessConstant.selAllFileds(), new QFilter[]{codeFilter});
        //当定义不相等的时候进行替换
        if (!process.getString("ysq_proc_name").equals(name)){
            process.set("ysq_proc_name",name);
            //修改定义里的
            DynamicObject[] list = BusinessDataServiceHelper.load("ysq_rpa_process_ver",
                    YsqProcessVerConstant.selAllFileds(), new QFilter[]{codeFilter});
            // A new version being saved is not yet among the loaded versions; it takes its name
            // from the model instead.
            for (DynamicObject e : list) {
                e.set("ysq_proc_name",name);
            }
            SaveServiceHelper.save(new DynamicObject[]{process});
            SaveServiceHelper.save(list);
        }
    }


    /**
     * @Description 生成billno
     * @Param []
     * @Return {@link String}
     */
    private String getBillNo() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        //格式化当前系统日期
        String format = sdf.format(new Date());
        //生成5位数字
        int i = (int) (Math.random() * (99999 - 10000 + 1) + 10000);
        String billNo = "RPAprocess" + "_" + format + "_" + i;
        return billNo;
    }





    /**
     * @Description 获取rpa流程定义id(暂时没用到)
     * @Param [procCode]
     * @Return {@link Long}
     */
    private Long getProcess(String procCode) {
        QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObject process = QueryServiceHelper.queryOne
                ("ysq_rpa_process", YsqProcessConstant.selAllFileds(), new QFilter[]{codeFilter});
        // Returns the id of the process found by code.
        return process.getLong("id");
    }


    /**
     * 修改调度表内容
     * @param procCode
     * @param procVer
     * @param procName
     * @param procParam
     */
    private void uploadSchedule(String procCode, String procVer, String procName,String procParam) {
        QFilter qFilter = new QFilter("ysq_proc_code", "=", procCode);
        QFilter versionFilter = new QFilter("ysq_proc_ver", "=", procVer);
        DynamicObject[] load = BusinessDataServiceHelper.load("ysq_process_schedule", YsqScheduleConstant.selAllFileds(), new QFilter[]{qFilter, versionFilter});
        // Nothing is saved when no schedule matches the code and version.
        if (load != null && load.length > 0) {
            String paramBase64 = procParam;
            // Blank parameters are stored unchanged; otherwise they are encoded once with
            // IsearchFileUtils.paramsBase64 and the result is shared by all matching schedules.
            if (StringUtils.isNotBlank(procParam)) {
                paramBase64 = IsearchFileUtils.paramsBase64(procParam);
            }
            for (DynamicObject sch : load) {
                // The version is set to the value already filtered on, so in effect only the name
                // and parameters change.
                sch.set("ysq_proc_ver", procVer);
                sch.set("ysq_proc_name", procName);
                sch.set("ysq_sch_param_tag", paramBase64);
            }
            SaveServiceHelper.update(load);
        }

    }
    /**
     * 修改任务状态
     */
    private void cancel(String procCode, String procVer) {
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        QFilter versionFilter = new QFilter("ysq_proc_ver", "=", procVer);
        QFilter statusFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
        DynamicObject[] jobs = BusinessDataServiceHelper.load("ysq_rpa_job",
                YsqRpaJobConstant.selAllFileds(), new QFilter[]{procCodeFilter, statusFilter,versionFilter});
        if (jobs != null && jobs.length > 0) {
            for (DynamicObject job : jobs) {
                String jobNo = job.getString("ysq_job_no");
                Long jobId = job.getLong("id");
                //检查待提交任务列表中是否存在
                boolean isExist = RobotPendingJobProducer.getInstance().checkHasJob(jobNo, null);
                if (isExist) {
                    log.info("任务已被领取，仅等待运行中的流程任务可执行取消操作。");
                    continue;
                }
                // 检查缓存中，状态是否正在修改
                boolean b = JobStatusCache.getInstance().handChacheStatusCheck(jobId, jobNo, RpaJobStatusEnums.PENDING.getCode(),this.getClass().getName());
                if (b) {
                    log.info("修改动作已提交，请勿重复提交。");
                    continue;
                }
                // A failure for one job is logged at debug level and the loop moves on to the
                // remaining jobs, so it does not abort the save.
                try {
                    // 将缓存中的任务状态改为已取消
                    JobStatusCache.getInstance().handChacheStatus(jobId, jobNo, RpaJobStatusEnums.CANCELLED.getCode(),this.getClass().getName());
                }catch (Exception e){
                    log.debug("exc: 任务id：{}，jobNO：{}，要改成状态：{}，已提交，本次不提交队列。修改时间：{}", jobId, jobNo, RpaJobStatusEnums.CANCELLED.getCode(),new Date());
                }
            }
        }
    }

}
