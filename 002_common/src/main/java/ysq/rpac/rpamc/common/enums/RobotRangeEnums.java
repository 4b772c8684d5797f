/*
 * Gives the range markers a job's robot list can hold in place of robot numbers. JobQueueProducer
 * lets either marker match any robot of the job's org or of an org under it.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 可执行机器人范围标记
 */
public enum RobotRangeEnums {
    /**
     * 部门全部机器人
     */
    DEPTALL("-deptall-", "部门全部机器人"),
    /**
     * 默认(应用计划的默认机器人)
     */
    DEFAULT("-default-", "默认");

    private String code;
    private String name;

    RobotRangeEnums(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
