package ysq.rpac.rpamc.common.message;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.enums.RobotTypeEnums;
import ysq.rpac.rpamc.common.message.model.JobQueueBean;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * The account's queue of jobs waiting for a robot (keyed by jobNo), and the jobs that are to be
 * stopped on their robot.
 */
public class JobQueueProducer {
    private static Log log = LogFactory.getLog(JobQueueProducer.class);

    private static final JobQueueProducer INSTANCE = new JobQueueProducer();

    /**
     * Priorities in the order they are handed out; any other value comes after these.
     */
    private static final String[] PRIORITY_ORDER = {"higher", "high", "middle"};

    private final RedisCache redisCache = RedisCache.getInstance();

    private JobQueueProducer() {
    }

    public static JobQueueProducer getInstance() {
        return INSTANCE;
    }

    /**
     * Queues a saved job (fid set) for the robots it names or for any robot of its org.
     */
    public void addJob(RpaJobVO job, String proChange) {
        if (null == job || StringUtils.isBlank(job.getJobNo())) {
            log.warn("作业为空或无作业编号，不放入队列");
            return;
        }
        // jobStartTime is left unset here. RobotPendingJobProducer.pushJob sets it when the job is
        // handed to a robot.
        JobQueueBean bean = new JobQueueBean();
        bean.setJobId(job.getFid());
        bean.setJobNo(job.getJobNo());
        bean.setProcFid(job.getProcFid());
        bean.setProcCode(job.getProcCode());
        bean.setProcName(job.getProcName());
        bean.setProcVer(job.getProcVer());
        bean.setProcFile(job.getProcFile());
        bean.setPublishTime(job.getPublishTime());
        bean.setScheduleTime(job.getScheduleTime());
        bean.setJobTime(job.getJobTime());
        bean.setParameter(job.getParameter());
        bean.setProcHandDoMin(job.getProcHandDoMin());
        bean.setProChange(proChange);
        bean.setExecRobotsNo(job.getExecRobotsNo());
        bean.setOrgId(job.getOrgId());
        bean.setPriority(job.getPriority());
        bean.setJobOrder(job.getJobOrder());
        // jobNo is the hash field, so queuing the same jobNo again replaces the earlier entry and
        // a job is queued at most once.
        redisCache.hashPut(RedisKeyItemsEnums.JOB_QUEUE_H.getKey(), job.getJobNo(), RedisCache.toJson(bean));
    }

    /**
     * Takes the job out of the queue; nothing happens when it is not there.
     */
    public void removeJob(String jobNo) {
        if (StringUtils.isBlank(jobNo)) {
            return;
        }
        redisCache.hashRemove(RedisKeyItemsEnums.JOB_QUEUE_H.getKey(), jobNo);
    }

    /**
     * Takes the first job this robot may run out of the queue, or null. Jobs go by priority, then
     * by job order (job time), oldest first. Each job is handed out once only.
     */
    public JobQueueBean popJob(String extendAgentNo, Long orgFid, boolean isManager, String agentType) {
        if (StringUtils.isBlank(extendAgentNo)) {
            return null;
        }
        String key = RedisKeyItemsEnums.JOB_QUEUE_H.getKey();
        // Every pop reads the whole queue and filters it in memory.
        Map<String, String> all = redisCache.hashGetAll(key);
        if (all.isEmpty()) {
            return null;
        }
        // Child orgs are cached per job org, so UserUtils.getChildOrg runs at most once per org in
        // this call.
        Map<Long, List<Long>> childOrgs = new HashMap<>();
        List<JobQueueBean> fits = new ArrayList<>();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            JobQueueBean bean = RedisCache.fromJson(entry.getValue(), JobQueueBean.class);
            if (null == bean) {
                // An entry that cannot be parsed is dropped, but only if it is unchanged since it
                // was read, so a newer write under the same jobNo is kept.
                redisCache.hashRemoveIfEquals(key, entry.getKey(), entry.getValue());
                continue;
            }
            if (StringUtils.isBlank(bean.getJobNo())) {
                // When the JSON has no jobNo, the hash key is used so the remove below hits the
                // right field.
                bean.setJobNo(entry.getKey());
            }
            if (fits(bean, extendAgentNo, orgFid, agentType, childOrgs)) {
                fits.add(bean);
            }
        }
        // Sort ranks are "higher" 0, "high" 1, "middle" 2, and anything else, null included, 3.
        // Then come jobOrder (or the job time in ms when it is null) and then the job time. A
        // missing time counts as Long.MAX_VALUE and sorts last.
        fits.sort(Comparator.comparingInt((JobQueueBean bean) -> priorityRank(bean.getPriority()))
            .thenComparingLong(JobQueueProducer::orderOf)
            .thenComparingLong(bean -> null == bean.getJobTime() ? Long.MAX_VALUE : bean.getJobTime().getTime()));
        // If another caller has already taken a job, the next fitting job is tried.
        for (JobQueueBean bean : fits) {
            // Only the caller whose remove succeeds gets the job.
            if (redisCache.hashRemove(key, bean.getJobNo())) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Keeps the job until its robot is told to stop it.
     */
    public void addJobStopping(RpaJobVO job) {
        if (null == job || StringUtils.isBlank(job.getJobNo())) {
            return;
        }
        redisCache.hashPut(RedisKeyItemsEnums.JOB_STOPPING_H.getKey(), job.getJobNo(), RedisCache.toJson(job));
    }

    /**
     * Takes the job to be stopped out of the stopping set and returns it, or null when the job is
     * not to be stopped.
     */
    public RpaJobVO returnJobStopping(String jobNo) {
        if (StringUtils.isBlank(jobNo)) {
            return null;
        }
        // The job is removed as it is read, so a second call for the same jobNo gives null.
        String value = redisCache.hashTake(RedisKeyItemsEnums.JOB_STOPPING_H.getKey(), jobNo);
        return RedisCache.fromJson(value, RpaJobVO.class);
    }

    /**
     * A job naming robots fits only those robots. A job for any robot (DEPTALL or DEFAULT) fits a
     * standardRobot, or a robot whose org is the job's org or one under it.
     */
    private boolean fits(JobQueueBean bean, String extendAgentNo, Long orgFid, String agentType, Map<Long, List<Long>> childOrgs) {
        String execRobotsNo = bean.getExecRobotsNo();
        // A job with no robot numbers fits no robot.
        if (StringUtils.isBlank(execRobotsNo)) {
            return false;
        }
        boolean anyRobot = false;
        for (String robotNo : execRobotsNo.split(",")) {
            // Trimming lets "-no1-, -no2-" match as well as "-no1-,-no2-".
            String no = robotNo.trim();
            // A listed number fits at once, even when the list also holds DEPTALL.
            if (no.equals(extendAgentNo)) {
                return true;
            }
            if (RobotRangeEnums.DEPTALL.getCode().equals(no) || RobotRangeEnums.DEFAULT.getCode().equals(no)) {
                anyRobot = true;
            }
        }
        if (!anyRobot) {
            return false;
        }
        if (RobotTypeEnums.STANDARD_ROBOT.getCode().equals(agentType)) {
            return true;
        }
        Long jobOrg = bean.getOrgId();
        // A job with no org (null or 0) may be taken by any robot.
        if (null == jobOrg || 0L == jobOrg) {
            return true;
        }
        // A robot with no org fits only jobs that have no org.
        if (null == orgFid) {
            return false;
        }
        if (jobOrg.equals(orgFid)) {
            return true;
        }
        List<Long> orgs = childOrgs.computeIfAbsent(jobOrg, UserUtils::getChildOrg);
        // A null child list counts as no child orgs.
        return null != orgs && orgs.contains(orgFid);
    }

    private static int priorityRank(String priority) {
        for (int i = 0; i < PRIORITY_ORDER.length; i++) {
            if (PRIORITY_ORDER[i].equals(priority)) {
                return i;
            }
        }
        // Unknown priorities rank after all listed ones.
        return PRIORITY_ORDER.length;
    }

    private static long orderOf(JobQueueBean bean) {
        if (null != bean.getJobOrder()) {
            return bean.getJobOrder();
        }
        // A job with neither an order nor a time sorts last.
        return null == bean.getJobTime() ? Long.MAX_VALUE : bean.getJobTime().getTime();
    }
}
