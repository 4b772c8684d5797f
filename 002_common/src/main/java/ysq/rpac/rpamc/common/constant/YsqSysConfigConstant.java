/*
 * Names the system configuration table ysq_sys_config, its key and value columns and two further
 * marker strings; selAllFileds joins the columns to fetch into one string, and the schedule status
 * and sync constants are not among them.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 系统配置表(ysq_sys_config)
 *
 */
public class YsqSysConfigConstant implements YsqBaseConstant {

    private YsqSysConfigConstant() {
    }

    /**
     * 系统配置表名
     */
    public static final String YSQ_SYS_CONFIG_TABLE = "ysq_sys_config";

    /**
     * 配置key
     */
    public static final String YSQ_KEY = "ysq_key";

    /**
     * 配置value
     */
    public static final String YSQ_VALUE = "ysq_value";


    /**
     * 状态（用于标记是否更新调度状态的数据）
     */
    public static final String YSQ_SCHEDULE_STATUS = "ysq_schedule_status";

    /**
     * 同步标识
     */
    public static final String APP_SYNCHRONIZE = "app_synchronize";

    /**
     * 查询业务对象字段
     *
     * @return 字段集合
     */
    public static String selAllFileds() {
        // Returns exactly "id,billstatus,creator,ysq_key,ysq_value", with billstatus and creator
        // written as literals; a column appended below would follow ysq_value.
        StringBuilder allFileds = new StringBuilder();
        allFileds.append("id");
        allFileds.append("," + "billstatus");
        allFileds.append("," + "creator");
        allFileds.append("," + YSQ_KEY);
        allFileds.append("," + YSQ_VALUE);
        return allFileds.toString();
    }
}
