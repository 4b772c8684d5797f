/*
 * Drains JobStatusCacheOffer and turns each RunningData into a JobStatusFullInfoVO marked RUNNING,
 * handing it to JobStatusCache. This runs under a per-account distributed lock taken through
 * AbstractRpaTask, so only one run per account drains the offer at a time.
 */
package ysq.rpac.rpamc.common.task;

import java.util.Date;

import kd.bos.context.RequestContext;

import ysq.rpac.rpamc.common.enums.RedisLockKeysEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCacheOffer;
import ysq.rpac.rpamc.common.status.job.model.JobStatusFullInfoVO;

/**
 * Moves the jobs robots have taken (JobStatusCacheOffer) into JobStatusCache as RUNNING changes.
 */
public class JobStatusCacheTask extends AbstractRpaTask {
    private JobStatusCacheOffer jobStatusCacheOffer = JobStatusCacheOffer.getInstance();
    private JobStatusCache jobStatusCache = JobStatusCache.getInstance();

    @Override
    protected boolean needLock() {
        return true;
    }

    @Override
    protected String getLockKey() {
        return RedisLockKeysEnums.KEY_HEAD.getKey() + RequestContext.get().getAccountId() + "/" + RedisLockKeysEnums.JOB_STATUS_CACHE.getKey();
    }

    @Override
    protected boolean hasLock() {
        return tryLock();
    }

    @Override
    protected void realDoThread() {
        JobStatusCacheOffer.RunningData data;
        // Polls until the offer is empty, so entries added while the run is going are taken in the
        // same run.
        while (null != (data = jobStatusCacheOffer.pollData())) {
            JobStatusFullInfoVO info = new JobStatusFullInfoVO();
            info.setId(data.getJobId());
            info.setJobNo(data.getJobNo());
            info.setStatus(RpaJobStatusEnums.RUNNING.getCode());
            info.setCurrRobotNo(data.getExtendAgentNo());
            info.setCurrRobotName(data.getAgentAlias());
            info.setStartTime(data.getJobStartTime());
            if (null != data.getJobStartTime() && null != data.getJobTime()) {
                // Pending time is the wait in whole seconds from job time to start: a job timed
                // 10:00:00 that started at 10:00:30 gives 30. It stays unset when either time is
                // missing.
                info.setPendingTime((data.getJobStartTime().getTime() - data.getJobTime().getTime()) / 1000);
            }
            info.setModifyTime(new Date());
            // Records which class filled the entry.
            info.setPutClass(this.getClass().getName());
            jobStatusCache.putCache(info);
        }
    }
}
