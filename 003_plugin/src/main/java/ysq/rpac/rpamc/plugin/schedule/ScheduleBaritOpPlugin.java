/*
 * Carries out the "run now" operation on schedules by creating one pending job per selected
 * schedule and putting it on the job queue. onPreparePropertys loads the fields the validator
 * reads. The validator resolves "latest" to the process's current version, checks that the process
 * version exists, and checks the application license for standard schedules.
 * beginOperationTransaction then calls scheduleOne for each entity; scheduleOne repeats the
 * lookups, builds the job with buildOneJob, saves it, and hands it to the shared JobQueueProducer
 * together with the version's change flag.
 */
package ysq.rpac.rpamc.plugin.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

public class ScheduleBaritOpPlugin extends AbstractOperationServicePlugIn {

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * One producer instance is kept for the plugin, and scheduleOne uses it after each job is
     * saved.
     */
    private JobQueueProducer jobQueueProducer = JobQueueProducer.getInstance();


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are added so that data.getValue in the validator can read them from each
        // entity.
        e.getFieldKeys().add("ysq_proc_fid");
        e.getFieldKeys().add("ysq_sch_name");
        e.getFieldKeys().add("ysq_proc_code");
        e.getFieldKeys().add("ysq_proc_ver");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                RowDataModel rowDataModel = new RowDataModel(entityKey, this.getValidateContext().getSubEntityType());
                for (ExtendedDataEntity data : dataEntities) {
                    rowDataModel.setRowContext(data.getDataEntity());
                    // isOk gates the final existence check, so an earlier error stops a second
                    // message for the same schedule.
                    boolean isOk = true;

                    String schId = data.getValue("id").toString();
                    String schName = data.getValue("ysq_sch_name").toString();
                    String procCode = data.getValue("ysq_proc_code").toString();
                    String procVer = data.getValue("ysq_proc_ver").toString();
                    // For "latest" the process definition is looked up by code and its current
                    // version is used. If no process is found, procVer stays "latest" and the
                    // final check reports version "latest" as missing.
                    if (procVer.equals("latest")) {

                        QFilter[] procFilterArr = new QFilter[1];
                        procFilterArr[0] = new QFilter("ysq_proc_code", "=", procCode);
                        DynamicObject processDb = null;
                        try {
                            processDb =
                                    BusinessDataServiceHelper.loadSingle("ysq_rpa_process",
                                            YsqProcessConstant.selAllFileds(), procFilterArr);
                        } catch (Exception e) {
                            log.debug(e.getMessage());
                            processDb = null;
                        }
                        if (processDb != null) {
                            procVer = processDb.getString("ysq_proc_ver");
                        }

                    } else {
                        // A fixed version must exist as a version record; otherwise the error is
                        // added and isOk is cleared.
                        QFilter[] procVerfilterArr = new QFilter[2];
                        procVerfilterArr[0] = new QFilter("ysq_proc_code", "=", procCode);
                        procVerfilterArr[1] = new QFilter("ysq_proc_ver", "=", procVer);
                        DynamicObject processVerDb = null;
                        try {
                            processVerDb =
                                    BusinessDataServiceHelper.loadSingle("ysq_rpa_process_ver",
                                            YsqProcessVerConstant.selAllFileds(), procVerfilterArr);
                        } catch (Exception e) {
                            log.debug(e.getMessage());
                            processVerDb = null;
                        }
                        if (processVerDb == null) {

                            addErrorMessage(data,
                                    String.format("调度：%s 对应的流程版本不存在，不能立即运行。", schName));
                            isOk = false;

                        }
                    }
                    //判断一下是不是标准版，如果是标准版，要判断license是否可用
                    DynamicObject schDb = BusinessDataServiceHelper.loadSingle(schId, "ysq_process_schedule");
                    if ("standard".equals(schDb.getString("ysq_sch_type"))) {
                        if (!LicenseUtils.checkStdAppLicense(schDb.getString("ysq_proc_code"))) {
                            addErrorMessage(data, "应用许可已过期，请联系管理员。");
                            isOk = false;
                        }
                    }

                    // 判断流程版本是否存在
                    if (isOk) {
                        // Here procVer has already been resolved, so for "latest" this is the only
                        // existence check; for a fixed version that loaded above, it repeats the
                        // same condition.
                        QFilter[] procVerfilterArr = new QFilter[2];
                        procVerfilterArr[0] = new QFilter("ysq_proc_code", "=", procCode);
                        procVerfilterArr[1] = new QFilter("ysq_proc_ver", "=", procVer);
                        boolean procVerExists = QueryServiceHelper.exists("ysq_rpa_process_ver",
                                procVerfilterArr);
                        if (!procVerExists) {
                            addErrorMessage(data, String.format("流程：%s，版本：%s，不存在，不能立即运行。", procCode, procVer));
                        }
                    }
                }
            }
        });
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // One timestamp is shared by all jobs from this operation, so their job time, schedule
        // time and order value match.
        Date now = new Date();
        for (DynamicObject data : dataEntities) {
            Long id = data.getLong("id");
            scheduleOne(id, now);
        }
    }

    /**
     * scheduleOne returns without a message whenever the schedule, the process or the version
     * cannot be found, so only the validator reports errors to the user.
     */
    private void scheduleOne(Long id, Date now) {
        //查询本地调度
        DynamicObject schDb = null;
        try {
            schDb = BusinessDataServiceHelper.loadSingle(id, "ysq_process_schedule");
        } catch (Exception e) {
            log.debug(e.getMessage());
            schDb = null;
        }

        if (null == schDb) {
            return;
        }

        //调度中取流程编码及版信息
        String procCode = schDb.getString("ysq_proc_code");
        String procVer = schDb.getString("ysq_proc_ver");

        //查询流程定义
        QFilter[] procFilterArr = new QFilter[1];
        procFilterArr[0] = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObject processDb = null;
        try {
            processDb =
                    BusinessDataServiceHelper.loadSingle("ysq_rpa_process", YsqProcessConstant.selAllFileds(), procFilterArr);
        } catch (Exception e) {
            log.debug(e.getMessage());
            // An exception while loading the process stops this schedule; a null process stops it
            // below only when the version is "latest".
            return;
        }

        //如果流程版本为最新，需要替换流程版本
        if (procVer.equals("latest")) {
            if (processDb == null) {
                return;
            }
            procVer = processDb.getString("ysq_proc_ver");
        }

        //构造查询条件
        QFilter[] procVerfilterArr = new QFilter[2];
        procVerfilterArr[0] = new QFilter("ysq_proc_code", "=", procCode);
        procVerfilterArr[1] = new QFilter("ysq_proc_ver", "=", procVer);
        //查询流程版本
        DynamicObject processVerDb = null;
        try {
            processVerDb =
                    BusinessDataServiceHelper.loadSingle("ysq_rpa_process_ver",
                            YsqProcessVerConstant.selAllFileds(), procVerfilterArr);
        } catch (Exception e) {
            log.debug(e.getMessage());
            processVerDb = null;
        }

        if (null == processVerDb) {
            return;
        }

        //产生一个任务
            List<Long> ids = new ArrayList<>();
            // The current user's record is fetched, and its "id", as a string, is passed as
            // buildOneJob's jobType argument, with schType "manager" and produceType "manual_run".
            ids.add(RequestContext.get().getCurrUserId());
            final RpaJobVO job = buildOneJob(id, schDb, processDb, processVerDb, now, "manager",
                    "manual_run", ((Map<?, ?>) UserServiceHelper.get(ids).get(0)).get("id").toString());
            // This replaces the priority buildOneJob copied from the schedule's ysq_priority, so
            // manual runs are always "higher".
            job.setPriority("higher");
            job.setScheduleTime(now);
            final String proChange = processVerDb.getString("ysq_pro_change");
            // 保存job并加入任务队列
            Object[] jobs = SaveServiceHelper.save(new DynamicObject[] { job.buildDynamicObject() });
            DynamicObject jobd = (DynamicObject) jobs[0];
            job.setFid(jobd.getLong("id"));
            jobQueueProducer.addJob(job,proChange);
    }

    /**
     * 创建job
     *  @param schId 调度ID
     * @param scheduleDb 调度
     * @param processDb 流程定义
     * @param processVerDb 流程版本
     * @param now 当前时间
     * @param schType 调度类型
     * @param produceType 生产类型
     * @param jobType 任务类型
     */
    private RpaJobVO buildOneJob(Long schId, DynamicObject scheduleDb, DynamicObject processDb, DynamicObject processVerDb,
                                 Date now, String schType, String produceType, String jobType) {
        //合并流程 + 调度参数,构造job业务对象（po）
        RpaJobVO job = new RpaJobVO();
        // Fields are copied from three sources: scheduling settings and robots from the schedule,
        // file, version and publish time from the version record, and org, developer and work
        // status from the process definition.
        job.setWorkStatus(processDb.getString("ysq_work_status"));
        job.setScheduleFId(schId);
        // A random UUID is used as the job number, so every call produces a new one.
        job.setJobNo(UUID.randomUUID().toString());

        //job的排序号，取当前时间戳
        job.setJobOrder(now.getTime());
        job.setSchName(scheduleDb.getString("ysq_sch_name"));
        job.setProduceType(produceType);

        //执行机器人（可能单个可能多个）
        job.setExecRobotsNo(scheduleDb.getString("ysq_exec_robots_no_tag"));
        job.setExecRobotsNames(scheduleDb.getString("ysq_exec_robots_names_tag"));
        job.setExecRobotsAlias(scheduleDb.getString("ysq_exec_robots_alias"));

        // procFid holds the version record's id, not the process definition's id.
        job.setProcFid(processVerDb.getLong("id"));
        job.setProcCode(processVerDb.getString("ysq_proc_code"));
        job.setProcName(processVerDb.getString("ysq_proc_name"));
        job.setProcFile(processVerDb.getString("ysq_proc_file"));
        job.setProcVer(processVerDb.getString("ysq_proc_ver"));
        job.setPublishTime(processVerDb.getDate("ysq_publish_time"));

        DynamicObject orgInfo = processDb.getDynamicObject("org");
        Long orgId = orgInfo.getLong("id");
        job.setOrgId(orgId);

        job.setDeveloperUserFid(processDb.getLong("ysq_dev_user_fid"));
        //流程开发人员（工号）
        job.setDeveloperUserAlias(processDb.getString("ysq_dev_user_alias"));
        job.setJobTime(now);
        job.setStatus(RpaJobStatusEnums.PENDING.getCode());
        //手动运行采用调度中指定的机器人

        job.setExecRobotsAlias(scheduleDb.getString("ysq_exec_robots_alias"));

        job.setPendingTimeout(scheduleDb.getInt("ysq_pending_timeout"));
        job.setRunningTimeout(scheduleDb.getInt("ysq_running_timeout"));
        job.setProcHandDoMin(scheduleDb.getInt("ysq_hand_do_min"));
        job.setAutoStopTime(scheduleDb.getInt("ysq_auto_stop_time"));
        job.setFailTryTimes(scheduleDb.getInt("ysq_fail_try_times"));

        // runTimes starts at 1 for this manual run.
        job.setRunTimes(1);
        //  Json标签
        job.setParameter(scheduleDb.getString("ysq_sch_param_tag"));
        job.setPriority(scheduleDb.getString("ysq_priority"));

        job.setJobType(jobType);
        job.setSchType(schType);

        //记录流程描述
        job.setProcVerDesc(processVerDb.getString("ysq_proc_desc"));
        job.setStudioVer(processVerDb.getString("ysq_studio_ver"));

        // The process is loaded again by the version's code just to read ysq_proc_type; if this
        // fails it is logged, comJobType stays unset, and the job is still returned.
        String code = processVerDb.getString("ysq_proc_code");
        QFilter codeFilter = new QFilter("ysq_proc_code", "=", code);
        DynamicObject model = null;
        try {
            model = BusinessDataServiceHelper.loadSingle("ysq_rpa_process",
                    YsqProcessConstant.selAllFileds(), new QFilter[]{codeFilter});
            job.setComJobType(model.getString("ysq_proc_type"));
        }catch (Exception e){
            log.debug(e.getMessage());
        }

        return job;
    }

}
