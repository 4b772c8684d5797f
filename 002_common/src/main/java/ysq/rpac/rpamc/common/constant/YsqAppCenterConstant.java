/*
 * Column names for the application-center table and a builder for its full select list. Header
 * columns are unqualified, while SEQ and the four version-entry columns carry the
 * ysq_rpa_app_center_ver entry name and a dot. selAllFileds joins the base fields inherited from
 * YsqBaseDataConstant, the header columns and the prefixed entry columns into one comma-separated
 * string.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 应用中心常量
 */
public class YsqAppCenterConstant implements YsqBaseDataConstant {

    /**
     * Table key; it is not part of the select list.
     */
    public static final String YSQ_APP_CENTER_TABLE = "ysq_app_center";

    public static final String YSQ_APP_NAME = "ysq_app_name";

    public static final String YSQ_DEV_COM_CODE = "ysq_dev_com_code";

    public static final String YSQ_DEV_COM_NAME = "ysq_dev_com_name";

    public static final String YSQ_LAUNCH_DATE = "ysq_launch_date";

    /**
     * Header update date; distinct from YSQ_APP_UPDATE_DATE, which is the prefixed version-entry
     * column.
     */
    public static final String YSQ_UPDATE_DATE = "ysq_update_date";

    public static final String YSQ_LAST_VERSION = "ysq_last_version";

    public static final String YSQ_APP_PRICE = "ysq_app_price";

    public static final String YSQ_APP_OPEN_SOURCE = "ysq_app_open_source";

    public static final String YSQ_APP_SPECIAL = "ysq_app_special";

    public static final String YSQ_APP_EXPLAIN = "ysq_app_explain";

    public static final String YSQ_APP_LABEL = "ysq_app_label";

    public static final String YSQ_APP_INVOLVE_SYS = "ysq_app_involve_sys";

    public static final String YSQ_APP_USE_HELPER = "ysq_app_use_helper";
    
    public static final String YSQ_APP_USE_HELPER_TAG = "ysq_app_use_helper_tag";
    
    public static final String YSQ_PROC_CODE = "ysq_proc_code";
    
    public static final String YSQ_APP_PRODUCT_TYPE = "ysq_app_product_type";
    
    public static final String YSQ_APP_PERMIT_CODE = "ysq_app_permit_code";
    
    public static final String YSQ_APP_RESERVE = "ysq_app_reserve_tag";
    
    public static final String YSQ_APP_GROUP_NUMBER = "ysq_app_group_number";
    
    /**
     * Entry-qualified names: the text before the dot matches
     * YsqAppCenterVerConstant.YSQ_APP_CENTER_VER_TABLE, and the text after it names the column.
     */
    public static final String SEQ = "ysq_rpa_app_center_ver.seq";

    public static final String YSQ_APP_VER_CODE = "ysq_rpa_app_center_ver.ysq_app_ver_code";

    public static final String YSQ_APP_UPDATE_DATE = "ysq_rpa_app_center_ver.ysq_app_update_date";

    public static final String YSQ_APP_UPDATE_CONTENT = "ysq_rpa_app_center_ver.ysq_app_update_content";

    /**
     * The column part equals YsqAppCenterVerConstant.YSQ_RPA_APP_FILE and the table name in
     * YsqAppCenterFileConstant.
     */
    public static final String YSQ_APP_CENTER_FILE = "ysq_rpa_app_center_ver.ysq_rpa_app_file";
    
    public static final String YSQ_APP_RUN_TYPE = "ysq_app_run_type";
    
	/**
	 * Open-source values; they match IpkgConstant.IS_OPEN_YES and IS_OPEN_NO.
	 */
	public static final String YSQ_APP_OPEN_SOURCE_YES = "yes";
    
    public static final String YSQ_APP_OPEN_SOURCE_NO = "no";

    /**
     * Builds a fresh string on each call by appending every field with one comma before all but
     * the first, so the result starts id,number,name and ends
     * ysq_rpa_app_center_ver.ysq_rpa_app_file,ysq_app_run_type with no trailing comma. The
     * inherited APP_ID_YSQ_RPAMC and CTRLSTRATEGY are left out. When adding a column, append a
     * separator and then the field so the comma pairing holds.
     */
    public static String selAllFileds() {
        StringBuilder sb = new StringBuilder();
        sb.append(FID);
        sb.append(",");
        sb.append(FNUMBER);
        sb.append(",");
        sb.append(FNAME);
        sb.append(",");
        sb.append(FSTATUS);
        sb.append(",");
        sb.append(CREATORID);
        sb.append(",");
        sb.append(FMODIFIERID);
        sb.append(",");
        sb.append(FENABLE);
        sb.append(",");
        sb.append(CREATE_TIME);
        sb.append(",");
        sb.append(MODIFY_TIME);
        sb.append(",");
        sb.append(FCREATEORGID);
        sb.append(",");
        sb.append(FORGID);
        sb.append(",");
        // Header columns follow the eleven base fields.
        sb.append(YSQ_APP_NAME);
        sb.append(",");
        sb.append(YSQ_DEV_COM_CODE);
        sb.append(",");
        sb.append(YSQ_DEV_COM_NAME);
        sb.append(",");
        sb.append(YSQ_LAUNCH_DATE);
        sb.append(",");
        sb.append(YSQ_UPDATE_DATE);
        sb.append(",");
        sb.append(YSQ_LAST_VERSION);
        sb.append(",");
        sb.append(YSQ_APP_PRICE);
        sb.append(",");
        sb.append(YSQ_APP_OPEN_SOURCE);
        sb.append(",");
        sb.append(YSQ_APP_SPECIAL);
        sb.append(",");
        sb.append(YSQ_APP_EXPLAIN);
        sb.append(",");
        sb.append(YSQ_APP_LABEL);
        sb.append(",");
        sb.append(YSQ_APP_INVOLVE_SYS);
        sb.append(",");
        sb.append(YSQ_APP_USE_HELPER);
        sb.append(",");
        sb.append(YSQ_APP_USE_HELPER_TAG);
        sb.append(",");
        sb.append(YSQ_PROC_CODE);
        sb.append(",");
        sb.append(YSQ_APP_PRODUCT_TYPE);
        sb.append(",");
        sb.append(YSQ_APP_PERMIT_CODE);
        sb.append(",");
        sb.append(YSQ_APP_RESERVE);
        sb.append(",");
        sb.append(YSQ_APP_GROUP_NUMBER);
        sb.append(",");
        // Prefixed entry columns; SEQ is appended after the update content, not first.
        sb.append(YSQ_APP_VER_CODE);
        sb.append(",");
        sb.append(YSQ_APP_UPDATE_DATE);
        sb.append(",");
        sb.append(YSQ_APP_UPDATE_CONTENT);
        sb.append(",");
        sb.append(SEQ);
        sb.append(",");
        sb.append(YSQ_APP_CENTER_FILE);
        sb.append(",");
        // The unprefixed run-type column comes last.
        sb.append(YSQ_APP_RUN_TYPE);
        return sb.toString();
    }
}
