package ysq.rpac.rpamc.common.enums;

/**
 * Keys of the request bodies the robot client sends to the web APIs.
 */
public enum ApiParamsEnums {
    /**
     * 机器人状态(心跳)
     */
    DATA_STATUS("data_status"),
    /**
     * 任务编号
     */
    JOB_NO("job_no"),
    /**
     * 任务执行结果(任务状态编码)
     */
    RESULT("result"),
    /**
     * 任务执行结果描述
     */
    RESULT_DESC("result_desc"),
    /**
     * 流程开始执行时间
     */
    PROC_START_TIME("proc_start_time"),
    /**
     * 流程结束执行时间
     */
    PROC_END_TIME("proc_end_time"),
    /**
     * 异常名称
     */
    EXCE_NAME("exce_name"),
    /**
     * 异常描述
     */
    EXCE_DESC("exce_desc");

    /**
     * This is the key as it appears in the request body. It is snake_case, unlike the enum name,
     * so look entries up by getParamKey() and not by name().
     */
    private String paramKey;

    ApiParamsEnums(String paramKey) {
        this.paramKey = paramKey;
    }

    public String getParamKey() {
        return paramKey;
    }
}
