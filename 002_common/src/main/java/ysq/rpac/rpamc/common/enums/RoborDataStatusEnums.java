package ysq.rpac.rpamc.common.enums;

/**
 * 机器人运行状态(ysq_data_status)。设计器不参与调度，存 "-"。
 */
public enum RoborDataStatusEnums {
    FREE("free", "空闲"),
    /**
     * This status is stored as "busy", not "running" as in the job status.
     */
    RUNNING("busy", "运行中"),
    OFFLINE("offline", "离线");

    private String code;
    private String name;

    RoborDataStatusEnums(String code, String name) {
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
     * Display name of a status code. Null gives "", and any code without a status (such as the
     * designer's "-") is returned as it is.
     */
    public static String getValue(String code) {
        // Without this check, a null code would come back as null instead of "".
        if (null == code) {
            return "";
        }
        for (RoborDataStatusEnums status : values()) {
            if (status.code.equals(code)) {
                return status.name;
            }
        }
        return code;
    }
}
