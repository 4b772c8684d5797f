package ysq.rpac.rpamc.common.message;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;
import ysq.rpac.rpamc.common.message.model.JobQueueBean;

/**
 * Jobs handed to a robot that the robot has not confirmed yet, one per robot (keyed by its
 * extend agent number).
 */
public class RobotPendingJobProducer {

    private static final RobotPendingJobProducer INSTANCE = new RobotPendingJobProducer();

    private final RedisCache redisCache = RedisCache.getInstance();

    private RobotPendingJobProducer() {
    }

    public static RobotPendingJobProducer getInstance() {
        return INSTANCE;
    }

    /**
     * Parks the job for the robot, with now as the time it was handed out.
     */
    public void pushJob(String extendAgentNo, String agentAlias, String jobNo, JobQueueBean job, Date now) {
        // A blank robot number or a null job is ignored.
        if (StringUtils.isBlank(extendAgentNo) || null == job) {
            return;
        }
        // The job number is filled in so that popJob and checkHasJob can match on it.
        if (StringUtils.isBlank(job.getJobNo())) {
            job.setJobNo(jobNo);
        }
        // This also sets the time on the caller's bean.
        job.setJobStartTime(now);
        // There is one field per robot, so a second push replaces the job parked before it.
        redisCache.hashPut(key(), extendAgentNo, RedisCache.toJson(job));
    }

    /**
     * Takes whatever job is parked for the robot, whatever its job number, or null.
     */
    public JobQueueBean popLikeJob(String extendAgentNo, String jobNo, Date now) {
        if (StringUtils.isBlank(extendAgentNo)) {
            return null;
        }
        return RedisCache.fromJson(redisCache.hashTake(key(), extendAgentNo), JobQueueBean.class);
    }

    /**
     * Takes the job parked for the robot only when it is the job jobNo, else null.
     */
    public JobQueueBean popJob(String extendAgentNo, String jobNo) {
        if (StringUtils.isBlank(extendAgentNo) || StringUtils.isBlank(jobNo)) {
            return null;
        }
        // The job is read and compared first, then removed only if the stored text is unchanged,
        // so a job pushed in between is not taken.
        String value = redisCache.hashGet(key(), extendAgentNo);
        JobQueueBean job = RedisCache.fromJson(value, JobQueueBean.class);
        if (null == job || !jobNo.equals(job.getJobNo())) {
            return null;
        }
        return redisCache.hashRemoveIfEquals(key(), extendAgentNo, value) ? job : null;
    }

    /**
     * True when the job is parked for the given robot, or for any robot when extendAgentNo is null.
     */
    public boolean checkHasJob(String jobNo, String extendAgentNo) {
        if (StringUtils.isBlank(jobNo)) {
            return false;
        }
        // When a robot is given, only that robot's field is read.
        if (null != extendAgentNo) {
            JobQueueBean job = RedisCache.fromJson(redisCache.hashGet(key(), extendAgentNo), JobQueueBean.class);
            return null != job && jobNo.equals(job.getJobNo());
        }
        for (String value : redisCache.hashValues(key())) {
            // This text test skips parsing values that cannot hold jobNo. The parse below still
            // checks exactly, because "J1" is also found in "J10".
            if (!value.contains(jobNo)) {
                continue;
            }
            JobQueueBean job = RedisCache.fromJson(value, JobQueueBean.class);
            if (null != job && jobNo.equals(job.getJobNo())) {
                return true;
            }
        }
        return false;
    }

    private String key() {
        return RedisKeyItemsEnums.ROBOT_PENDING_JOB_H.getKey();
    }
}
