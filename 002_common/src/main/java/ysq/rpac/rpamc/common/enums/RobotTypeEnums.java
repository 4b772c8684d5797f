/*
 * Maps each robot type code to its display name and gives a lookup from code to name.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 机器人类型(ysq_agent_type)
 */
public enum RobotTypeEnums {
    ROBOT("robot", "无人值守机器人"),
    ASSISTANT("assistant", "有人值守机器人"),
    STUDIO("studio", "设计器"),
    STANDARD_ROBOT("standardRobot", "通用场景机器人");

    private String code;
    private String name;

    RobotTypeEnums(String code, String name) {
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
     * Display name of a type code, "" for null or an unknown code.
     */
    public static String getValue(String code) {
        // Compares each type's code with the argument. A null argument never equals a code, so it
        // falls through to "". The match is case-sensitive, so "Robot" also gives "".
        for (RobotTypeEnums type : values()) {
            if (type.code.equals(code)) {
                return type.name;
            }
        }
        return "";
    }
}
