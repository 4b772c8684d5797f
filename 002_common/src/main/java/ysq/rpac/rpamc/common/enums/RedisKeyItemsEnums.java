package ysq.rpac.rpamc.common.enums;

/**
 * Keys of the shared Redis stores (lists and hashes). RedisCache puts KEY_HEAD + account id + "/"
 * in front of each, so every account has its own stores. Entries ending in "_" are prefixes that
 * are joined with an id.
 */
public enum RedisKeyItemsEnums {

    /**
     * 机器人状态变更延时队列(list of AgentChangeBean)
     */
    ROBOT_STATUS_MODIFY_H("robot_status_modify"),

    /**
     * 机器人commtoken缓存的key头(+ commtoken, CdaAgentVO)
     */
    ROBOT_TOKEN_HEAD("robot_token_"),

    /**
     * 待运行作业队列(hash jobNo -> JobQueueBean)
     */
    JOB_QUEUE_H("job_queue"),

    /**
     * 准备停止的作业(hash jobNo -> RpaJobVO)
     */
    JOB_STOPPING_H("job_stopping"),

    /**
     * 已下发给机器人、待机器人确认的作业(hash extendAgentNo -> JobQueueBean)
     */
    ROBOT_PENDING_JOB_H("robot_pending_job"),

    /**
     * 作业状态变更队列的key头(+ 分区号, list of JobStatusFullInfoVO)
     */
    JOB_STATUS_CACHE_HEAD("job_status_cache_"),

    /**
     * 已提交、尚未处理的手工状态变更(hash jobNo -> count)
     */
    JOB_STATUS_HAND_H("job_status_hand"),

    /**
     * 机器人已领取作业的运行数据(list)
     */
    JOB_STATUS_OFFER_H("job_status_offer"),

    /**
     * 待重试的失败作业(list of RpaJobVO)
     */
    JOB_REDO_H("job_redo"),

    /**
     * 待终止检查的作业(list of {extendAgentNo, jobNo})
     */
    JOB_STOP_H("job_stop")
    ;

    /**
     * Changing a value moves the store to a new key, and entries written under the old key are no
     * longer read.
     */
    private final String key;

    RedisKeyItemsEnums(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
