/*
 * Keeps a Redis list of jobs that robots report as running. addDatas copies the heartbeat values
 * into a RunningData, stamps the time it was queued and appends it as JSON to the tail of the
 * list. pollData hands the entries back one at a time as RunningData. Both methods use the same
 * key and one RedisCache, reached through a single instance made when the class loads.
 */
package ysq.rpac.rpamc.common.status.job.core;

import java.io.Serializable;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;

/**
 * Jobs a robot has taken (now running), as reported by the heartbeat. JobStatusCacheTask moves
 * them into JobStatusCache.
 */
public class JobStatusCacheOffer {
    private static Log log = LogFactory.getLog(JobStatusCacheOffer.class);

    private static final JobStatusCacheOffer INSTANCE = new JobStatusCacheOffer();

    /**
     * Taken once when INSTANCE is built, so every call shares the same RedisCache.
     */
    private final RedisCache redisCache = RedisCache.getInstance();

    private JobStatusCacheOffer() {
    }

    public static JobStatusCacheOffer getInstance() {
        return INSTANCE;
    }

    /**
     * Records that the robot runs the job since jobStartTime. A failure is only logged, so the
     * heartbeat goes on.
     */
    public void addDatas(Long jobId, String jobNo, String extendAgentNo, String agentAlias, Date jobTime, Date jobStartTime) {
        // No argument is checked, so a record with a null jobId or jobNo is still queued, and null
        // values simply stay null in the record.
        RunningData data = new RunningData();
        data.setJobId(jobId);
        data.setJobNo(jobNo);
        data.setExtendAgentNo(extendAgentNo);
        data.setAgentAlias(agentAlias);
        data.setJobTime(jobTime);
        data.setJobStartTime(jobStartTime);
        // offerTime is the only value not taken from the caller: it records when this heartbeat
        // queued the job, apart from jobTime and jobStartTime.
        data.setOfferTime(new Date());
        try {
            redisCache.rightPush(RedisKeyItemsEnums.JOB_STATUS_OFFER_H.getKey(), RedisCache.toJson(data));
        }
        catch (Exception e) {
            // The exception is not rethrown, so the caller does not learn that the record was
            // lost, and nothing is retried here.
            log.error("运行中任务放入队列失败：" + jobNo, e);
        }
    }

    /**
     * Takes the oldest record, or null when there is none.
     */
    public RunningData pollData() {
        // The class argument tells RedisCache which type to rebuild from the stored JSON.
        return redisCache.pop(RedisKeyItemsEnums.JOB_STATUS_OFFER_H.getKey(), RunningData.class);
    }

    /**
     * One job taken by a robot. The JSON keys are the property names.
     */
    public static class RunningData implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The fields match the parameters of addDatas one for one, plus offerTime.
         */
        private Long jobId;
        private String jobNo;
        private String extendAgentNo;
        private String agentAlias;
        private Date jobTime;
        private Date jobStartTime;
        private Date offerTime;

        public RunningData() {
        }

        public Long getJobId() {
            return jobId;
        }

        public void setJobId(Long jobId) {
            this.jobId = jobId;
        }

        public String getJobNo() {
            return jobNo;
        }

        public void setJobNo(String jobNo) {
            this.jobNo = jobNo;
        }

        public String getExtendAgentNo() {
            return extendAgentNo;
        }

        public void setExtendAgentNo(String extendAgentNo) {
            this.extendAgentNo = extendAgentNo;
        }

        public String getAgentAlias() {
            return agentAlias;
        }

        public void setAgentAlias(String agentAlias) {
            this.agentAlias = agentAlias;
        }

        public Date getJobTime() {
            return jobTime;
        }

        public void setJobTime(Date jobTime) {
            this.jobTime = jobTime;
        }

        public Date getJobStartTime() {
            return jobStartTime;
        }

        public void setJobStartTime(Date jobStartTime) {
            this.jobStartTime = jobStartTime;
        }

        public Date getOfferTime() {
            return offerTime;
        }

        public void setOfferTime(Date offerTime) {
            this.offerTime = offerTime;
        }
    }
}
