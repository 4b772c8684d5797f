/*
 * Holds the process work status codes. Only the released code, "release", is defined.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 流程工作状态(ysq_work_status)
 */
public enum ProcessesStatusEnums {
    /**
     * 已发布
     */
    RELEASE("release");

    private String code;

    ProcessesStatusEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
