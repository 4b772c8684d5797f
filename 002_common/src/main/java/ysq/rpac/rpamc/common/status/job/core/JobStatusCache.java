package ysq.rpac.rpamc.common.status.job.core;

import java.util.Date;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;
import ysq.rpac.rpamc.common.enums.ResultStatusEnums;
import ysq.rpac.rpamc.common.status.job.model.JobStatusFullInfoVO;
import ysq.rpac.rpamc.common.status.job.utils.JobStatusConfigs;

/**
 * Job status changes waiting to be written by JobStatusChangeTask, in JobStatusConfigs.threadNum
 * partitions (first in, first out). All changes of one job go to the same partition, so they are
 * applied in order. A change made by a user ("hand") marks the job until the task takes it.
 */
public class JobStatusCache {
    private static Log log = LogFactory.getLog(JobStatusCache.class);

    public static final String OPER_TYPE_HAND = "hand";
    public static final String OPER_TYPE_CLIENT = "client";

    private static final JobStatusCache INSTANCE = new JobStatusCache();

    private final RedisCache redisCache = RedisCache.getInstance();

    private JobStatusCache() {
    }

    public static JobStatusCache getInstance() {
        return INSTANCE;
    }

    /**
     * Partition of a job.
     */
    public static int partitionOf(String jobNo) {
        // Every change without a jobNo shares partition 0.
        if (null == jobNo) {
            return 0;
        }
        // hashCode may be negative, and Java's remainder keeps the sign of the dividend, giving
        // -(threadNum-1) .. threadNum-1. abs then maps this into 0 .. threadNum-1, e.g. -7 % 4 =
        // -3 -> 3. Taking the remainder first keeps Math.abs away from Integer.MIN_VALUE, which it
        // cannot negate.
        return Math.abs(jobNo.hashCode() % JobStatusConfigs.threadNum);
    }

    /**
     * Takes the oldest change of the partition, or null when it is empty. A user change taken here
     * no longer marks its job.
     */
    public JobStatusFullInfoVO popCahche(Integer threadId) {
        // An out-of-range partition reads as empty instead of throwing.
        if (null == threadId || threadId < 0 || threadId >= JobStatusConfigs.threadNum) {
            return null;
        }
        JobStatusFullInfoVO info = redisCache.pop(partitionKey(threadId), JobStatusFullInfoVO.class);
        // Only user changes with a jobNo were marked when queued, so only those remove one mark
        // here.
        if (null != info && OPER_TYPE_HAND.equals(info.getOperType()) && null != info.getJobNo()) {
            redisCache.hashDecrementAndRemove(markKey(), info.getJobNo());
        }
        return info;
    }

    /**
     * Queues a change that failed again, at most JobStatusConfigs.MAX_REDO_TIMES times; after that
     * it is dropped.
     */
    public void cacheRedo(Integer threadId, JobStatusFullInfoVO info) {
        if (null == info) {
            return;
        }
        // A missing count means the first redo. With MAX_REDO_TIMES 3, the change is queued again
        // at counts 0, 1 and 2 and dropped at 3.
        int redoTimes = null == info.getRedoTimes() ? 0 : info.getRedoTimes();
        if (redoTimes >= JobStatusConfigs.MAX_REDO_TIMES) {
            log.warn("任务id：{}，jobNO:{}状态修改为{}已重试{}次，不再重试。", info.getId(), info.getJobNo(), info.getStatus(), redoTimes);
            return;
        }
        info.setRedoTimes(redoTimes + 1);
        // An invalid threadId falls back to the job's own partition, so the job's changes stay in
        // one list and keep their order.
        int partition = null == threadId || threadId < 0 || threadId >= JobStatusConfigs.threadNum ? partitionOf(info.getJobNo()) : threadId;
        try {
            // popCahche removed the mark when it took this change. It is added again here so the
            // job stays marked while the change waits once more.
            if (OPER_TYPE_HAND.equals(info.getOperType()) && null != info.getJobNo()) {
                redisCache.hashIncrement(markKey(), info.getJobNo(), 1);
            }
            redisCache.rightPush(partitionKey(partition), RedisCache.toJson(info));
        }
        catch (Exception e) {
            log.error("任务状态修改放回队列失败：" + info.getJobNo(), e);
        }
    }

    /**
     * True when a user change of this job is queued and not yet taken by JobStatusChangeTask.
     */
    public boolean handChacheStatusCheck(Long jobId, String jobNo, String status, String putClass) {
        if (StringUtils.isBlank(jobNo)) {
            return false;
        }
        return redisCache.hashExists(markKey(), jobNo);
    }

    /**
     * Queues a user change of the job to newStatus. Throws when a user change of this job is
     * already queued.
     */
    public void handChacheStatus(Long jobId, String jobNo, String newStatus, String putClass) {
        if (StringUtils.isBlank(jobNo)) {
            throw new KDException(new ErrorCode(ResultStatusEnums.NULL_PARAM.getCode() + "", "jobNo不能为空"), null, null);
        }
        // The mark is set before the change is queued, so a second submit for the same job is
        // refused while the first is still waiting.
        if (!redisCache.hashPutIfAbsent(markKey(), jobNo, "1")) {
            throw new KDException(new ErrorCode(ResultStatusEnums.FORM_REP_REPEATED_SUBMIT.getCode() + "", "修改动作已提交，请勿重复提交。"), null, null);
        }
        try {
            putCache(handInfo(jobId, jobNo, newStatus, putClass));
        }
        catch (RuntimeException e) {
            // Queuing failed, so the mark is undone. Otherwise every later submit for this job
            // would be refused.
            redisCache.hashDecrementAndRemove(markKey(), jobNo);
            throw e;
        }
    }

    /**
     * Queues a user change of the job to newStatus without the duplicate check. Never throws.
     */
    public void chacheStatus(Long jobId, String jobNo, String newStatus, String putClass) {
        // This increments instead of putting if absent, so several user changes of one job can be
        // waiting. Each popCahche removes one. marked records whether there is a mark to undo on
        // failure.
        boolean marked = false;
        try {
            if (null != jobNo) {
                redisCache.hashIncrement(markKey(), jobNo, 1);
                marked = true;
            }
            putCache(handInfo(jobId, jobNo, newStatus, putClass));
        }
        catch (Exception e) {
            log.error("任务状态修改放入队列失败：" + jobNo, e);
            if (marked) {
                try {
                    redisCache.hashDecrementAndRemove(markKey(), jobNo);
                }
                catch (Exception ex) {
                    log.error("任务状态修改标记移除失败：" + jobNo, ex);
                }
            }
        }
    }

    /**
     * Queues a change in the job's partition as it is (used for running jobs and robot results,
     * operType "client").
     */
    public void putCache(JobStatusFullInfoVO info) {
        if (null == info) {
            return;
        }
        // A time set by the caller, such as JobStatusCacheTask, is kept.
        if (null == info.getModifyTime()) {
            info.setModifyTime(new Date());
        }
        redisCache.rightPush(partitionKey(partitionOf(info.getJobNo())), RedisCache.toJson(info));
    }

    private JobStatusFullInfoVO handInfo(Long jobId, String jobNo, String newStatus, String putClass) {
        JobStatusFullInfoVO info = new JobStatusFullInfoVO();
        info.setId(jobId);
        info.setJobNo(jobNo);
        info.setStatus(newStatus);
        info.setOperType(OPER_TYPE_HAND);
        info.setPutClass(putClass);
        info.setModifyTime(new Date());
        return info;
    }

    private String partitionKey(int partition) {
        return RedisKeyItemsEnums.JOB_STATUS_CACHE_HEAD.getKey() + partition;
    }

    private String markKey() {
        return RedisKeyItemsEnums.JOB_STATUS_HAND_H.getKey();
    }
}
