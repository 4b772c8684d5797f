/*
 * Defines the nine job statuses, each with a code and a display name, plus a lookup from code to
 * name.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 任务状态(ysq_status)，也是机器人上送的执行结果
 */
public enum RpaJobStatusEnums {
    PENDING("pending", "等待运行"),
    RUNNING("running", "正在运行"),
    STOPPING("stopping", "准备停止"),
    SUCCESS("success", "运行成功"),
    FAILED("failed", "运行失败"),
    STOPPED("stopped", "已停止"),
    CANCELLED("cancelled", "已取消"),
    PEND_OUTTIME("pend_outtime", "等待执行超时"),
    RUN_OUTTIME("run_outtime", "运行超时");

    private String code;
    private String name;

    RpaJobStatusEnums(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Display name of a status code, "" for null or an unknown code.
     */
    public static String getValue(String code) {
        // Scans all nine values in order. A null code never equals a status code, so null and an
        // unknown code such as "done" both reach the "" return. Unlike
        // RoborDataStatusEnums.getValue, an unknown code is not echoed back.
        for (RpaJobStatusEnums status : values()) {
            if (status.code.equals(code)) {
                return status.name;
            }
        }
        return "";
    }
}
