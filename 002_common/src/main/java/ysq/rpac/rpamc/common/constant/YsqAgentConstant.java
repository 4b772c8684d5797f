/*
 * Names the robot bill entity and builds the comma-separated list of its properties that callers
 * select when loading a robot with all of its fields.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * RPA 机器人(终端)
 */
public class YsqAgentConstant implements YsqBaseConstant {

    /**
     * Private, so the holder is used only through its static constant and method.
     */
    private YsqAgentConstant() {
    }

    /**
     * 机器人单据标识
     */
    public static final String YSQ_RPA_AGENT = "ysq_rpa_agent";

    /**
     * Every ysq_rpa_agent property the callers read or write on an agent loaded with this list.
     */
    public static String selAllFileds() {
        // A new string is built on each call, so callers never share or change one list.
        StringBuilder allFileds = new StringBuilder();
        // Only this first entry has no leading comma. Every entry added later must start with ","
        // or two property names run together, for example "idorg".
        allFileds.append("id");
        allFileds.append(",org");
        allFileds.append(",creator");
        allFileds.append(",modifier");
        allFileds.append(",createtime");
        // The bill's id and the org and audit properties come first, and the robot's own ysq_
        // properties follow.
        allFileds.append(",modifytime");
        //机器人编号
        allFileds.append(",ysq_agent_no");
        //机器人名称
        allFileds.append(",ysq_agent_name");
        //机器人别名
        allFileds.append(",ysq_agent_alias");
        //机器人类型 robot/assistant/studio/standardRobot
        allFileds.append(",ysq_agent_type");
        //设备码
        allFileds.append(",ysq_agent_dcode");
        allFileds.append(",ysq_agent_uncode");
        allFileds.append(",ysq_agent_ip");
        allFileds.append(",ysq_agent_os");
        allFileds.append(",ysq_agent_version");
        allFileds.append(",ysq_user_domain");
        allFileds.append(",ysq_user_name");
        allFileds.append(",ysq_rpa_user_name");
        //是否托管 yes/no
        allFileds.append(",ysq_is_manager");
        allFileds.append(",ysq_status");
        //运行状态
        allFileds.append(",ysq_data_status");
        //窗口状态
        allFileds.append(",ysq_win_status");
        allFileds.append(",ysq_under_managerment");
        allFileds.append(",ysq_auto_login");
        allFileds.append(",ysq_comm_token");
        allFileds.append(",ysq_access_token");
        allFileds.append(",ysq_last_login_time");
        allFileds.append(",ysq_last_heart_time");
        allFileds.append(",ysq_description");
        return allFileds.toString();
    }
}
