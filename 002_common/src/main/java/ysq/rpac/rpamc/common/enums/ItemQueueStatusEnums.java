/*
 * Maps each queue item status to its code string. All three codes equal job status codes, and SUCC
 * gets its code through the literal "success" rather than a reference.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 队列项状态。PENDING、RUNNING 与任务状态(RpaJobStatusEnums)同值，
 * 作业运行状态事件里两者可以互换。
 */
public enum ItemQueueStatusEnums {
    /**
     * 等待运行
     */
    PENDING(RpaJobStatusEnums.PENDING.getCode()),
    /**
     * 正在运行
     */
    RUNNING(RpaJobStatusEnums.RUNNING.getCode()),
    /**
     * 处理成功
     */
    SUCC("success");

    private String code;

    ItemQueueStatusEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
