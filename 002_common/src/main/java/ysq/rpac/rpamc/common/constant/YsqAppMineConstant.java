/*
 * Column names for the my-application table and a builder for its select list, following the same
 * pattern as YsqAppCenterConstant but against a ysq_rpa_app_mine_ver version entry. It adds
 * status, start date, end date and lic-status columns, and an Activated/noActivated pair of
 * values. selAllFileds joins the eleven inherited base fields, the header columns, the prefixed
 * entry columns and the run-type column into one comma-separated string.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 我的应用常量
 */
public class YsqAppMineConstant implements YsqBaseDataConstant {

    public static final String YSQ_APP_MINE_TABLE = "ysq_app_mine";

    public static final String YSQ_STATUS_ACTIVATED = "Activated";

    public static final String YSQ_APP_NAME_NO_ACTIVATED = "noActivated";

    public static final String YSQ_APP_NAME = "ysq_app_name";

    public static final String YSQ_DEV_COM_CODE = "ysq_dev_com_code";

    public static final String YSQ_DEV_COM_NAME = "ysq_dev_com_name";

    public static final String YSQ_LAST_VERSION = "ysq_last_version";

    public static final String YSQ_APP_PRICE = "ysq_app_price";

    public static final String YSQ_APP_OPEN_SOURCE = "ysq_app_open_source";

    public static final String YSQ_APP_SPECIAL = "ysq_app_special";

    public static final String YSQ_APP_EXPLAIN = "ysq_app_explain";

    public static final String YSQ_APP_LABEL = "ysq_app_label";

    public static final String YSQ_APP_INVOLVE_SYS = "ysq_app_involve_sys";

    /**
     * The column text ends in use_help, unlike ysq_app_use_helper in YsqAppCenterConstant, so the
     * two tables' names are not interchangeable.
     */
    public static final String YSQ_APP_USE_HELP = "ysq_app_use_help";
    
    public static final String YSQ_APP_USE_HELP_TAG = "ysq_app_use_help_tag";

    /**
     * Unqualified header date, separate from the prefixed YSQ_APP_UPDATE_DATE entry column.
     */
    public static final String YSQ_UPDATE_DATE = "ysq_update_date";

    public static final String YSQ_STATUS = "ysq_status";
    
    public static final String YSQ_PROC_CODE = "ysq_proc_code";
    
    public static final String YSQ_START_DATE = "ysq_start_date";

    public static final String YSQ_END_DATE = "ysq_end_date";

    public static final String YSQ_LIC_STATUS = "ysq_lic_status";
    
    /**
     * Prefixed with the mine version entry name, not the center one used by YsqAppCenterConstant.
     */
    public static final String SEQ = "ysq_rpa_app_mine_ver.seq";

    public static final String YSQ_APP_VER_CODE = "ysq_rpa_app_mine_ver.ysq_app_ver_code";

    public static final String YSQ_APP_UPDATE_DATE = "ysq_rpa_app_mine_ver.ysq_app_update_date";

    public static final String YSQ_APP_UPDATE_CONTENT = "ysq_rpa_app_mine_ver.ysq_app_update_content";
    
    /**
     * Only this class selects an entry-level ysq_fk_proc_code column, alongside the header
     * YSQ_PROC_CODE.
     */
    public static final String YSQ_APP_PROC_CODE = "ysq_rpa_app_mine_ver.ysq_fk_proc_code";
    
    public static final String YSQ_APP_RUN_TYPE = "ysq_app_run_type";

    /**
     * Builds a new string on each call; each field after the first is preceded by one comma, so
     * the output begins id,number,name and ends
     * ysq_rpa_app_mine_ver.ysq_fk_proc_code,ysq_app_run_type with no trailing comma.
     * APP_ID_YSQ_RPAMC and CTRLSTRATEGY are left out.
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
    	// Header columns start after the eleven base fields.
    	sb.append(YSQ_APP_NAME);
    	sb.append(",");
    	sb.append(YSQ_DEV_COM_CODE);
    	sb.append(",");
    	sb.append(YSQ_DEV_COM_NAME);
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
    	sb.append(YSQ_APP_USE_HELP);
    	sb.append(",");
    	sb.append(YSQ_APP_USE_HELP_TAG);
    	sb.append(",");
    	sb.append(YSQ_UPDATE_DATE);
    	sb.append(",");
    	sb.append(YSQ_STATUS);
    	sb.append(",");
    	sb.append(YSQ_PROC_CODE);
    	sb.append(",");
    	sb.append(YSQ_START_DATE);
    	sb.append(",");
    	sb.append(YSQ_END_DATE);
    	sb.append(",");
    	// Lic status is the last header column before the prefixed ones.
    	sb.append(YSQ_LIC_STATUS);
    	sb.append(",");
    	// Entry columns, with SEQ first here, unlike the center list where SEQ comes after the
    	// update content.
    	sb.append(SEQ);
        sb.append(",");
        sb.append(YSQ_APP_VER_CODE);
        sb.append(",");
        sb.append(YSQ_APP_UPDATE_DATE);
        sb.append(",");
        sb.append(YSQ_APP_UPDATE_CONTENT);
        sb.append(",");
        sb.append(YSQ_APP_PROC_CODE);
        sb.append(",");
        sb.append(YSQ_APP_RUN_TYPE);
        return sb.toString();
    }
}
