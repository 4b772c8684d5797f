package ysq.rpac.rpamc.common.constant;

/**
 * RPA 变量(资产)
 */
public class YsqAssetConstant implements YsqBaseConstant {

    /**
     * Holder of static members only.
     */
    private YsqAssetConstant() {
    }

    /**
     * 变量单据标识
     */
    public static final String YSQ_RPA_ASSET = "ysq_rpa_asset";

    /**
     * 密码类型变量值的最大长度
     */
    public static final int LIMIT_PWD_SIZE = 100;

    /**
     * 文本类型变量值的最大长度
     */
    public static final int LIMIT_TEXT_SIZE = 4096;

    /**
     * Every ysq_rpa_asset property the callers read or write on an asset loaded with this list.
     */
    public static String selAllFileds() {
        StringBuilder allFileds = new StringBuilder();
        // The first name goes in without a comma, so the string never starts or ends with one.
        allFileds.append("id");
        allFileds.append(",org");
        //变量名
        allFileds.append(",ysq_asset_name");
        //变量类型 passwd/text
        allFileds.append(",ysq_asset_type");
        //变量值(列表显示，最多255字符)
        allFileds.append(",ysq_asset_value");
        //变量值(完整)
        allFileds.append(",ysq_asset_value_tag");
        allFileds.append(",ysq_asset_desc");
        //客户端可修改
        allFileds.append(",ysq_is_client_edit");
        //保存格式为python表达式
        allFileds.append(",ysq_is_python_expr");
        //可用机器人
        allFileds.append(",ysq_robots_no_sel");
        allFileds.append(",ysq_robots_no_tag");
        allFileds.append(",ysq_agent_alias_tag");
        return allFileds.toString();
    }
}
