/*
 * Key names for the ysq_rpa_app_file entry, matching the column named in YsqAppCenterVerConstant.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 应用文件常量
 */
public class YsqAppCenterFileConstant {

    public static final String YSQ_RPA_APP_FILE_FILE = "ysq_rpa_app_file";

    public static final String fpkid = "fpkid";

    public static final String FENTRYID = "fentryid";

    public static final String FBASEDATAID = "fbasedataId";
}
