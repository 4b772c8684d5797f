/*
 * Holds the seven schedule mode codes. getCode returns the string stored for a plan, for example
 * "week" for WEEK.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 调度方式(ysq_schedule_mode)
 */
public enum ScheduleModelEnums {
    /**
     * cron 表达式
     */
    CRON("cron"),
    /**
     * 指定时间
     */
    TIME("time"),
    /**
     * 按分钟
     */
    MIN("min"),
    /**
     * 按小时
     */
    HOUR("hour"),
    /**
     * 按天
     */
    DAY("day"),
    /**
     * 按周
     */
    WEEK("week"),
    /**
     * 按月
     */
    MONTH("month");

    private String code;

    ScheduleModelEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
