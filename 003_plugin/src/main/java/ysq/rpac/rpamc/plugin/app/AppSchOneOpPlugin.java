/*
 * Handles the schedule-once operation: each selected record becomes one high-priority, manually
 * triggered RPA job for the process's current version. The validator rejects records whose code
 * has no process, or whose process's current version has no version row. beginOperationTransaction
 * then calls scheduleOne for each record, which rereads both rows, builds an RpaJobVO, saves it
 * under the record's ysq_fid and hands it to the job queue producer.
 */
package ysq.rpac.rpamc.plugin.app;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

public class AppSchOneOpPlugin extends AbstractOperationServicePlugIn {

    private Log log = LogFactory.getLog(getClass());

    private static final String YSQ_SCH_PARAM = "ysq_sch_param";
    private static final String YSQ_APP_NAME = "ysq_app_name";

    /**
     * Singleton to which each saved job is handed together with the version's ysq_pro_change
     * value.
     */
    private JobQueueProducer jobQueueProducer = JobQueueProducer.getInstance();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                for (ExtendedDataEntity data : dataEntities) {
                    String procCode = (String) data.getValue("ysq_proc_code");
                    String procName = (String) data.getValue("ysq_app_name");

                    QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
                    // Only ysq_proc_ver is read: the process's current version decides which
                    // version row must exist.
                    DynamicObject object = QueryServiceHelper.queryOne("ysq_rpa_process", "ysq_proc_ver", new QFilter[]{procCodeFilter});
                    if (object == null) {
                        this.addErrorMessage(data, String.format("流程不存在，不能调度一次。"));
                    } else {
                        String procVer = object.getString("ysq_proc_ver");
                        QFilter procVerFilter = new QFilter("ysq_proc_ver", "=", procVer);
                        boolean exists = QueryServiceHelper.exists("ysq_rpa_process_ver", new QFilter[]{procCodeFilter, procVerFilter});
                        if (!exists) {
                            this.addErrorMessage(data, String.format("流程：%s，版本：%s，不存在，不能立即运行。", procName, procVer));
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

        for (DynamicObject data : dataEntities) {
            scheduleOne(data);
        }

    }


    /**
     * A missing process or version row makes this method return silently; the validator is what
     * reports those cases to the user.
     */
    private void scheduleOne(DynamicObject data) {

        Long fid = data.getLong("ysq_fid");
        String procParam = data.getString("ysq_sch_param_tag");
        String procCode = data.getString("ysq_proc_code");
        String robotSel = data.getString("ysq_robots_sel");
        String robotsNoSel = data.getString("ysq_exec_robots_no_sel");


        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObject procDB = QueryServiceHelper.queryOne("ysq_rpa_process", YsqProcessConstant.selAllFileds(), new QFilter[]{procCodeFilter});
        if (null == procDB) {
            return;
        }

        String procVer = procDB.getString("ysq_proc_ver");
        QFilter procVerFilter = new QFilter("ysq_proc_ver", "=", procVer);
        DynamicObject procVerDB = QueryServiceHelper.queryOne("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), new QFilter[]{procCodeFilter, procVerFilter});
        if (null == procVerDB) {
            return;
        }

        Date now = new Date();

        List<Long> ids = new ArrayList<>();
        ids.add(RequestContext.get().getCurrUserId());

        RpaJobVO job = new RpaJobVO();
        // The job type is the current user's id as returned by UserServiceHelper.get; the schedule
        // type is "manager" and the produce type "manual_run".
        job = buildOneJob(job, procDB, procVerDB, now, "manager",
                "manual_run", ((Map) UserServiceHelper.get(ids).get(0)).get("id").toString());
        job.setPriority("higher");
        job.setScheduleTime(now);

        // The parameters are stored exactly as read from ysq_sch_param_tag.
        job.setParameter(procParam);

        // With the default robot range, the range code itself is stored. Otherwise each non-blank
        // number in the comma list is wrapped in dashes and followed by a comma, so "R1,,R2"
        // builds "-R1-,-R2-," and the last comma is dropped to give "-R1-,-R2-". robotSel must
        // hold at least one non-blank number, since deleteCharAt on an empty builder throws.
        if (RobotRangeEnums.DEFAULT.getCode().equals(robotsNoSel)) {
            job.setExecRobotsNo(robotsNoSel);
        } else {
            StringBuilder robots = new StringBuilder();
            String[] split = robotSel.split(",");
            for (String robotNo : split) {
                if (StringUtils.isNotBlank(robotNo)) {
                    robots.append("-").append(robotNo).append("-").append(",");
                }
            }

            robots.deleteCharAt(robots.length() - 1);
            job.setExecRobotsNo(robots.toString());
        }

        String proChange = procVerDB.getString("ysq_pro_change");

        // The job row is saved with the record's ysq_fid as its id before the VO gets the same fid
        // and is queued, so the queued job refers to a row already written in this transaction.
        DynamicObject dynamicObject = job.buildDynamicObject();
        dynamicObject.set("id", fid);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        job.setFid(fid);
        jobQueueProducer.addJob(job, proChange);

    }

    /**
     * Fills the VO from the process and version rows and returns the same VO passed in. The job
     * number is a random UUID and the order is the current time in milliseconds. procFid is the
     * version row's id, not the process id, and the org comes from UserUtils.getDptId(). The job
     * starts PENDING with zero timeouts, retries and auto-stop, and one run.
     */
    private RpaJobVO buildOneJob(RpaJobVO job, DynamicObject processDb, DynamicObject processVerDb, Date now,
                                 String schType, String produceType, String jobType) {
        job.setWorkStatus(processDb.getString("ysq_work_status"));
        job.setJobNo(UUID.randomUUID().toString());
        job.setJobOrder(now.getTime());
        job.setProduceType(produceType);
        job.setProcFid(processVerDb.getLong("id"));
        job.setProcCode(processDb.getString("ysq_proc_code"));
        job.setProcName(processDb.getString("ysq_proc_name"));
        job.setProcFile(processVerDb.getString("ysq_proc_file"));
        job.setProcVer(processVerDb.getString("ysq_proc_ver"));
        job.setPublishTime(processVerDb.getDate("ysq_publish_time"));
        job.setOrgId(UserUtils.getDptId());

        job.setDeveloperUserFid(processDb.getLong("ysq_dev_user_fid"));
        job.setDeveloperUserAlias(processDb.getString("ysq_dev_user_alias"));

        job.setJobTime(now);
        job.setStatus(RpaJobStatusEnums.PENDING.getCode());
        job.setPendingTimeout(0);
        job.setRunningTimeout(0);
        job.setProcHandDoMin(null);
        job.setAutoStopTime(0);
        job.setFailTryTimes(0);
        job.setRunTimes(1);
        job.setJobType(jobType);
        job.setSchType(schType);
        job.setProcVerDesc(processDb.getString("ysq_proc_desc"));
        job.setStudioVer(processDb.getString("ysq_studio_ver"));
        job.setComJobType(processDb.getString("ysq_proc_type"));

        return job;
    }


    private String disposeParam(String param) {
        if (StringUtils.isNotBlank(param)) {
            return IsearchFileUtils.paramsBase64(param);
        }

        return null;
    }

}
