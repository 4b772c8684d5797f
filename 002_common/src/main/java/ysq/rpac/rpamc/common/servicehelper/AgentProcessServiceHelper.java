/*
 * Turns requests from a robot client into job records. robotsJobResult does not write the job
 * itself: it packs the reported result into a JobStatusFullInfoVO and hands it to JobStatusCache.
 * run validates the process and version, and it refuses to start while a pending or running job
 * exists for that version; otherwise it saves a new pending job and pushes it to JobQueueProducer.
 * saveJob assembles a running job without saving it and leaves saving to the caller. Both job
 * builders share buildJob for the fields copied from the process and version rows, and jobType for
 * the operator id.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.ResultStatusEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.HandSaveJobVO;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;
import ysq.rpac.rpamc.common.status.job.model.JobStatusFullInfoVO;
import ysq.rpac.rpamc.common.utils.DateUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

/**
 * 机器人(客户端)发起的作业：上送执行结果、启动作业、登记机器人自行启动的作业
 */
public class AgentProcessServiceHelper {

    private static Log log = LogFactory.getLog(AgentProcessServiceHelper.class);

    /**
     * Written by buildJob into every job built here, marking it as manually produced.
     */
    private static final String PRODUCE_TYPE_MANUAL = "manual_run";
    private static final String SCH_TYPE_MANAGER = "manager";
    private static final String PRIORITY_HIGHER = "higher";

    private AgentProcessServiceHelper() {
    }

    /**
     * 机器人上送作业执行结果：放入作业状态队列，由 JobStatusChangeTask 写入作业
     */
    public static void robotsJobResult(CdaAgentVO agent, DynamicObject rpaJob, String result, String resultDesc,
                                       String procEndTime, String procStartTime, String exceName, String exceDesc) {
        // A missing job record is ignored quietly: nothing is queued and no exception is thrown.
        if (null == rpaJob) {
            return;
        }
        Date now = new Date();
        JobStatusFullInfoVO info = new JobStatusFullInfoVO();
        info.setId(rpaJob.getLong(YsqRpaJobConstant.ID));
        info.setJobNo(rpaJob.getString(YsqRpaJobConstant.YSQ_JOB_NO));
        info.setStatus(result);
        // Marks the change as coming from the client, and putClass records this class as its
        // source.
        info.setOperType(JobStatusCache.OPER_TYPE_CLIENT);
        info.setPutClass(AgentProcessServiceHelper.class.getName());
        info.setModifyTime(now);
        info.setDescription(resultDesc);
        info.setExceptionName(exceName);
        info.setExceptionContent(exceDesc);
        Date robotStartTime = DateUtils.parseDate(procStartTime);
        info.setRobotStartTime(robotStartTime);
        info.setRobotEndTime(DateUtils.parseDate(procEndTime));
        info.setEndTime(now);
        // 运行时长从作业开始时间算起；作业尚无开始时间时取机器人上送的开始时间
        Date startTime = rpaJob.getDate(YsqRpaJobConstant.YSQ_START_TIME);
        if (null == startTime) {
            startTime = robotStartTime;
        }
        if (null != startTime) {
            // Seconds are truncated, and negative spans, for example a start time later than the
            // server clock, are clamped to 0; a start at 10:00:00 and now at 10:01:30.5 gives 90.
            info.setRunTimeSec(Math.max(0L, (now.getTime() - startTime.getTime()) / 1000));
        }
        // Without an agent the current robot fields are left unset.
        if (null != agent) {
            info.setCurrRobotNo(agent.getExtendAgentNo());
            info.setCurrRobotName(agent.getAgentAlias());
        }
        // Only the cache is written here; the job row itself is not touched by this method.
        JobStatusCache.getInstance().putCache(info);
        log.info("机器人上送作业结果，jobNo:{}，结果：{}", info.getJobNo(), result);
    }

    /**
     * 启动作业：为该机器人生成一条待执行的手动作业并放入作业队列，返回作业id
     */
    public static Object run(Map<String, Object> user, CdaAgentVO agent, String procCode, String procVer) {
        // Checks run in a fixed order and stop at the first failure, each thrown as a KDException
        // carrying its own ResultStatusEnums code.
        if (StringUtils.isBlank(procCode)) {
            throw error(ResultStatusEnums.PROCVERS_PROCCODE_NULL, "流程编号为空");
        }
        if (StringUtils.isBlank(procVer)) {
            throw error(ResultStatusEnums.PROCVERS_VERS_NULL, "流程版本为空");
        }
        DynamicObject processDb = queryProcess(procCode);
        if (null == processDb) {
            throw error(ResultStatusEnums.PROC_NOT_EXIT, "流程不存在");
        }
        DynamicObject verDb = queryProcessVer(procCode, procVer);
        if (null == verDb) {
            throw error(ResultStatusEnums.PROC_PROCESS_VERSION_EMPTY, "流程版本不存在");
        }
        // 该流程版本已有 pending、running 的作业时不能再启动
        QFilter codeFilter = new QFilter(YsqRpaJobConstant.YSQ_PROC_CODE, "=", procCode);
        QFilter verFilter = new QFilter(YsqRpaJobConstant.YSQ_PROC_VER, "=", procVer);
        QFilter statusFilter = new QFilter(YsqRpaJobConstant.YSQ_STATUS, "in",
                new String[]{RpaJobStatusEnums.PENDING.getCode(), RpaJobStatusEnums.RUNNING.getCode()});
        // The match is on code and version together, so a pending job of another version of the
        // same process does not block this start.
        if (QueryServiceHelper.exists(YsqRpaJobConstant.YSQ_RPA_JOB, new QFilter[]{codeFilter, verFilter, statusFilter})) {
            throw error(ResultStatusEnums.PROC_ISEXIST_PENDDING_RUNNING, "该流程已经有 pending、running的任务时，不能手动派发。");
        }

        Date now = new Date();
        RpaJobVO job = buildJob(processDb, verDb, agent, now);
        // A random UUID string serves as job number, unlike saveJob, which takes the number sent
        // by the robot.
        job.setJobNo(UUID.randomUUID().toString());
        job.setStatus(RpaJobStatusEnums.PENDING.getCode());
        job.setJobTime(now);
        String param = verDb.getString(YsqProcessVerConstant.YSQ_PARAM);
        // The version's parameter text is stored only after passing through
        // IsearchFileUtils.paramsBase64; a blank parameter leaves the job parameter unset.
        if (StringUtils.isNotBlank(param)) {
            job.setParameter(IsearchFileUtils.paramsBase64(param));
        }
        // A null user map leaves userId null, which jobType then replaces with the process
        // creator.
        Long userId = null == user ? null : MapUtils.getLong(user, "id");
        job.setJobType(jobType(userId, processDb));

        // The id is read back from the saved object and set on the VO before queuing, so the queue
        // entry refers to the stored row.
        Object[] saved = SaveServiceHelper.save(new DynamicObject[]{job.buildDynamicObject()});
        Long jobId = ((DynamicObject) saved[0]).getLong(YsqRpaJobConstant.ID);
        job.setFid(jobId);
        // The version's YSQ_PRO_CHANGE value is passed along with the job.
        JobQueueProducer.getInstance().addJob(job, verDb.getString(YsqProcessVerConstant.YSQ_PRO_CHANGE));
        log.info("机器人{}启动作业，流程：{}，版本：{}，作业id：{}", null == agent ? "" : agent.getExtendAgentNo(), procCode, procVer, jobId);
        return jobId;
    }

    /**
     * 机器人自行启动的作业：组装一条执行中的作业(不保存)；流程或版本不存在时返回null
     */
    public static DynamicObject saveJob(HandSaveJobVO vo, CdaAgentVO agent) {
        // Unlike run, missing input or an unknown process or version yields null instead of an
        // exception, so callers must check the result.
        if (null == vo || StringUtils.isBlank(vo.getProc_code()) || StringUtils.isBlank(vo.getProc_ver())) {
            return null;
        }
        DynamicObject processDb = queryProcess(vo.getProc_code());
        if (null == processDb) {
            return null;
        }
        DynamicObject verDb = queryProcessVer(vo.getProc_code(), vo.getProc_ver());
        if (null == verDb) {
            return null;
        }
        Date now = new Date();
        // An absent or unparsed start time falls back to the server time, which then serves as
        // both job time and start time.
        Date startTime = DateUtils.parseDate(vo.getStart_time());
        if (null == startTime) {
            startTime = now;
        }
        RpaJobVO job = buildJob(processDb, verDb, agent, now);
        // The id is generated here because the object is never saved in this method.
        job.setFid(ID.genLongId());
        job.setJobNo(vo.getJob_no());
        job.setStatus(RpaJobStatusEnums.RUNNING.getCode());
        job.setJobTime(startTime);
        job.setStartTime(startTime);
        if (null != agent) {
            job.setCurrRobotNo(agent.getExtendAgentNo());
            job.setCurrRobotName(agent.getAgentAlias());
        }
        // The operator is the user of the current request context, not a user map as in run.
        job.setJobType(jobType(RequestContext.get().getCurrUserId(), processDb));
        DynamicObject jobObj = job.buildDynamicObject();
        // Pending time is recorded as 0, matching a job created directly in running status.
        jobObj.set(YsqRpaJobConstant.YSQ_PENDING_TIME, 0L);
        return jobObj;
    }

    /**
     * 手动作业的公共部分：流程、版本、执行机器人及流程配置的超时时间
     */
    private static RpaJobVO buildJob(DynamicObject processDb, DynamicObject verDb, CdaAgentVO agent, Date now) {
        // Fields set here are shared by run and saveJob; each caller then sets number, status,
        // times and id itself.
        RpaJobVO job = new RpaJobVO();
        job.setWorkStatus(processDb.getString(YsqProcessConstant.YSQ_WORK_STATUS));
        // Job order is the creation time in milliseconds, so a job created later gets a larger
        // order value.
        job.setJobOrder(now.getTime());
        job.setProduceType(PRODUCE_TYPE_MANUAL);
        if (null != agent) {
            job.setExecRobotsNo(agent.getExtendAgentNo());
            // agentName costs one extra query when the agent has an fid; name and alias are stored
            // wrapped in dashes by wrap.
            job.setExecRobotsNames(wrap(agentName(agent)));
            job.setExecRobotsAlias(wrap(agent.getAgentAlias()));
        }
        // 流程版本id
        job.setProcFid(verDb.getLong("id"));
        job.setProcCode(processDb.getString(YsqProcessConstant.YSQ_PROC_CODE));
        job.setProcName(processDb.getString(YsqProcessConstant.YSQ_PROC_NAME));
        job.setProcFile(verDb.getString(YsqProcessVerConstant.YSQ_PROC_FILE));
        job.setProcVer(verDb.getString(YsqProcessVerConstant.YSQ_PROC_VER));
        job.setPublishTime(verDb.getDate(YsqProcessVerConstant.YSQ_PUBLISH_TIME));
        job.setOrgId(processDb.getLong("org"));
        job.setDeveloperUserFid(processDb.getLong(YsqProcessConstant.YSQ_DEV_USER_FID));
        job.setDeveloperUserAlias(processDb.getString(YsqProcessConstant.YSQ_DEV_USER_ALIAS));
        // Timeouts and the auto stop time come from the process row, not the version row.
        job.setPendingTimeout(processDb.getInt(YsqProcessConstant.YSQ_PENDING_TIMEOUT));
        job.setRunningTimeout(processDb.getInt(YsqProcessConstant.YSQ_RUNNING_TIMEOUT));
        job.setAutoStopTime(processDb.getInt(YsqProcessConstant.YSQ_AUTO_STOP_TIME));
        job.setProcHandDoMin(0);
        job.setFailTryTimes(0);
        // A manual job starts with one run, no failure retries and zero manual handling minutes.
        job.setRunTimes(1);
        job.setPriority(PRIORITY_HIGHER);
        job.setSchType(SCH_TYPE_MANAGER);
        job.setComJobType(processDb.getString(YsqProcessConstant.YSQ_PROC_TYPE));
        job.setProcVerDesc(processDb.getString(YsqProcessConstant.YSQ_PROC_DESC));
        job.setStudioVer(processDb.getString(YsqProcessConstant.YSQ_STUDIO_VER));
        return job;
    }

    private static DynamicObject queryProcess(String procCode) {
        QFilter codeFilter = new QFilter(YsqProcessConstant.YSQ_PROC_CODE, "=", procCode);
        return QueryServiceHelper.queryOne(YsqProcessConstant.YSQ_PROCESS_TABLE, YsqProcessConstant.selAllFileds(),
                new QFilter[]{codeFilter});
    }

    private static DynamicObject queryProcessVer(String procCode, String procVer) {
        QFilter codeFilter = new QFilter(YsqProcessVerConstant.YSQ_PROC_CODE, "=", procCode);
        QFilter verFilter = new QFilter(YsqProcessVerConstant.YSQ_PROC_VER, "=", procVer);
        return QueryServiceHelper.queryOne(YsqProcessVerConstant.YSQ_RPA_PROCESS_VER, YsqProcessVerConstant.selAllFileds(),
                new QFilter[]{codeFilter, verFilter});
    }

    /**
     * 作业类型记操作人id，无操作人时取流程创建人
     */
    private static String jobType(Long userId, DynamicObject processDb) {
        // Both a null id and 0 count as no operator; for example, userId 0 with a process created
        // by user 1001 gives "1001", while userId 42 gives "42".
        if (null == userId || userId == 0L) {
            return String.valueOf(processDb.getLong("creator"));
        }
        return userId.toString();
    }

    private static String agentName(CdaAgentVO agent) {
        // No fid means no lookup and a null name.
        if (null == agent.getFid()) {
            return null;
        }
        DynamicObject agentDb = QueryServiceHelper.queryOne(CdaAgentVO.ENTITY, "id,ysq_agent_name",
                new QFilter[]{new QFilter("id", "=", agent.getFid())});
        return null == agentDb ? null : agentDb.getString("ysq_agent_name");
    }

    private static String wrap(String value) {
        // Blank values become null rather than "--"; "R01" becomes "-R01-".
        return StringUtils.isBlank(value) ? null : "-" + value + "-";
    }

    private static KDException error(ResultStatusEnums status, String msg) {
        // The numeric code is turned into the string ErrorCode expects; no message arguments are
        // passed.
        return new KDException(new ErrorCode(status.getCode() + "", msg), (Object[]) null);
    }
}
