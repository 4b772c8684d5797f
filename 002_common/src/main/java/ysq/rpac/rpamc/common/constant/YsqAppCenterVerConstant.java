/*
 * Unqualified names for the app-center version entry and its columns; YsqAppCenterConstant repeats
 * them in table-dot-column form in its select list.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 应用中心版本常量
 */
public class YsqAppCenterVerConstant implements YsqBillBaseConstant {

    public static final String YSQ_APP_CENTER_VER_TABLE = "ysq_rpa_app_center_ver";

    public static final String YSQ_APP_VER_CODE = "ysq_app_ver_code";

    public static final String YSQ_APP_UPDATE_DATE = "ysq_app_update_date";

    public static final String YSQ_APP_UPDATE_CONTENT = "ysq_app_update_content";

    public static final String YSQ_RPA_APP_FILE = "ysq_rpa_app_file";
}
