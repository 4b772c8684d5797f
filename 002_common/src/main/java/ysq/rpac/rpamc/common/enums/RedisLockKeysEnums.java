/*
 * Holds the string fragments used as Redis lock and cache keys. These are whole key names,
 * prefixes ending in an underscore, a "/" separator and a common "rpac/rpamc/" head. Each constant
 * only carries its string through getKey, and this enum does no joining of fragments itself.
 */
package ysq.rpac.rpamc.common.enums;

public enum RedisLockKeysEnums {

    /**
     * 停止作业中指定机器人ID
     */
    JOB_STOP("KEY_NUM_JOB_STOP"),

    /**
     * 重做作业中指定机器人ID
     */
    JOB_REDO("KEY_NUM_JOB_REDO"),

    /**
     * 切换机器人中的指定机器人ID
     */
    AGENT_CHANGE("KEY_NUM_AGENT_CHANGE"),

    /**
     * 更新job状态缓存key
     */
    JOB_STATUS_CACHE("KEY_NUM_JOB_STATUS_CACHE"),

    /**
     * 机器人掉线记录
     */
    ROBOT_OFFLINE("KEY_NUM_ROBOT_OFFLINE"),

    /**
     * 超时上报中任务编号
     */
    OVERTIME_PENDING("KEY_NUM_OVERTIME_PENDING"),

    /**
     * 超时上报中任务编号
     */
    OVERTIME_RUNNING("KEY_NUM_OVERTIME_RUNNING"),

    /**
     * 超时上报中任务编号
     */
    OVERTIME_STOPPING("KEY_NUM_OVERTIME_STOPPING"),

    /**
     * 超出运营时间任务编号
     */
    ROBOT_RUNOUT_TIME("KEY_NUM_ROBOT_RUNOUT_TIME"),

    JOB_RUNNER("KEY_NUM_JOB_RUNNER"),

    LICENSE_OVERDUE_CHECK("KEY_LICENSE_OVERDUE_CHECK"),

    /**
     * 应用升级包uid缓存
     */
    APP_UPDATE("APP_UPDATE"),

    /**
     * Agent健康检查处理中的robot编号
     */
    AGENT_HEALTH_CHECK("KEY_NUM_AGENT_HEALTH"),

    /**
     * 作业弹出队列锁的key头
     */
    REDIS_POP_HEAD("pop_"),

    /**
     * 队列弹出队列锁的key头
     */
    REDIS_POP_QUEUE_HEAD("pop_queue_"),

    /**
     * 机器人心跳事件队列锁的key头
     */
    ROBOT_HEART_HEAD("robot_heart_"),

    /**
     * Redis 推送锁
     */
    REDIS_PUSH_HEAD("push_"),

    /**
     * Job状态推送锁
     */
    REDIS_JOB_STATUS_HEAD("push_"),

    /**
     * Redis锁的key分隔符
     */
    KEY_SPLIT_LOCK("/"),

    /**
     * Redis锁的key  Head
     */
    KEY_HEAD("rpac/rpamc/")
    ;

    /**
     * Set once in the constructor and final, and enum constants are single shared instances, so a
     * key's string cannot change at runtime.
     */
    private final String key;

    RedisLockKeysEnums(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
