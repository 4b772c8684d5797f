/*
 * Names the process version form, which archives versions of a process, and the keys of its
 * fields, with "yes" and "no" as the values of its active flag. It also builds the select list for
 * that form. Many keys repeat the process form's keys with the same strings. YSQ_PROC_ID holds
 * "ysq_proc_fid", and YSQ_PARAM holds "ysq_param_tag", the same string as
 * YsqProcessConstant.YSQ_PARAM_TAG.
 */
package ysq.rpac.rpamc.common.constant;

public class YsqProcessVerConstant implements YsqBaseConstant {

    /**
     * The empty private constructor stops instances, so the constants are used only through the
     * class name.
     */
    private YsqProcessVerConstant() {}

    /**
     * 任务归档单据标识
     */
    public static final String YSQ_RPA_PROCESS_VER = "ysq_rpa_process_ver";

    /**
     * 任务标识
     */
    public static final String YSQ_PROC_ID = "ysq_proc_fid";

    /**
     * 任务名称
     */
    public static final String YSQ_PROC_NAME = "ysq_proc_name";

    /**
     * 任务编码
     */
    public static final String YSQ_PROC_CODE = "ysq_proc_code";

    /**
     * 任务文件
     */
    public static final String YSQ_PROC_FILE = "ysq_proc_file";

    /**
     * 任务版本
     */
    public static final String YSQ_PROC_VER = "ysq_proc_ver";
    /**
     * 是否流程描述变更
     */
    public static final String YSQ_PRO_CHANGE = "ysq_pro_change";

    /**
     * 文件大小
     */
    public static final String YSQ_FILE_SIZE = "ysq_file_size";

    /**
     * 所有者标识
     */
    public static final String YSQ_OWNER_USER_FID = "ysq_owner_user_fid";

    /**
     * 所有者姓名
     */
    public static final String YSQ_OWNER_USER_ALIAS = "ysq_owner_user_alias";

    /**
     * 开发者用户标识
     */
    public static final String YSQ_DEV_USER_FID = "ysq_dev_user_fid";

    /**
     * 开发者姓名
     */
    public static final String YSQ_DEV_USER_ALIAS = "ysq_dev_user_alias";

    /**
     * 是否生效
     */
    public static final String YSQ_IS_ACTIVITY = "ysq_is_activity";

    /**
     * 发布时间
     */
    public static final String YSQ_PUBLISH_TIME = "ysq_publish_time";

    /**
     * 流程说明
     */
    public static final String YSQ_PROC_DESC = "ysq_proc_desc";

    /**
     * 版本说明
     */
    public static final String YSQ_VER_EXPLAIN = "ysq_ver_explain";

    /**
     * 当前工作状态
     */
    public static final String YSQ_WORK_STATUS = "ysq_work_status";

    /**
     * 当前工作状态 时间戳
     */
    public static final String YSQ_STATUS_CTIME = "ysq_status_ctime";

    /**
     * 流程VER
     */
    public static final String YSQ_STUDIO_VER = "ysq_studio_ver";

    /**
     * 任务参数
     */
    public static final String YSQ_PARAM = "ysq_param_tag";

    /**
     * 任务分配时间
     */
    public static final String YSQ_DISPATCH_TIME = "ysq_dispatch_time";

    /**
     * 流程执行次数
     */
    public static final String YSQ_RUN_TIMES = "ysq_run_times";

    /**
     * 流程失败次数
     */
    public static final String YSQ_FAIL_TIMES = "ysq_fail_times";

    /**
     * 是否生效 是
     */
    public static final String YSQ_IS_ACTIVITY_YES = "yes";

    /**
     * 是否生效 否
     */
    public static final String YSQ_IS_ACTIVITY_NO = "no";

    /**
     * 查询所有字段
     */
    public static String selAllFileds() {
        // Builds eighteen names: id, billno, org, then fifteen version fields from the process id
        // to the parameter tag. The owner and developer keys, dispatch time, run times and fail
        // times are not in the list, so reading them needs the column names added.
        StringBuilder selectFields = new StringBuilder();
        // 表单主键id
        selectFields.append("id");
        selectFields.append(",");
        selectFields.append("billno");
        selectFields.append(",");
        selectFields.append("org");
        selectFields.append(",");
        // 任务标识
        selectFields.append(YSQ_PROC_ID);
        selectFields.append(",");
        // 任务名称
        selectFields.append(YSQ_PROC_NAME);
        selectFields.append(",");
        // 任务编码
        selectFields.append(YSQ_PROC_CODE);
        selectFields.append(",");
        // 任务文件
        selectFields.append(YSQ_PROC_FILE);
        selectFields.append(",");
        // 任务版本
        selectFields.append(YSQ_PROC_VER);
        selectFields.append(",");
        selectFields.append(YSQ_PRO_CHANGE);
        selectFields.append(",");
        selectFields.append(YSQ_FILE_SIZE);
        selectFields.append(",");
        // The active flag stores the strings "yes" and "no" from YSQ_IS_ACTIVITY_YES and
        // YSQ_IS_ACTIVITY_NO, not a boolean, so it is compared as a string.
        selectFields.append(YSQ_IS_ACTIVITY);
        selectFields.append(",");
        // 发布时间
        selectFields.append(YSQ_PUBLISH_TIME);
        selectFields.append(",");
        // 任务说明
        selectFields.append(YSQ_PROC_DESC);
        selectFields.append(",");
        // 版本说明
        selectFields.append(YSQ_VER_EXPLAIN);
        selectFields.append(",");
        // 工作状态
        selectFields.append(YSQ_WORK_STATUS);
        selectFields.append(",");
        // 工作状态刷新时间
        selectFields.append(YSQ_STATUS_CTIME);
        selectFields.append(",");
        // 流程VER
        selectFields.append(YSQ_STUDIO_VER);
        selectFields.append(",");
        // 参数
        selectFields.append(YSQ_PARAM);
        return selectFields.toString();
    }

}
