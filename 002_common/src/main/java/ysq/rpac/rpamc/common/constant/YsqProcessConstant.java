/*
 * Names the RPA process form and the keys of its fields. It also holds fixed values some fields
 * take: the process types common and standard, and the work statuses release, pre_release and
 * edit. selAllFileds joins base bill fields and every field key except YSQ_VERSION_COUNT into one
 * comma-separated select list. ATTACH_KEY and YSQ_PROCESS_BILL_FIN are identifiers used beside the
 * form and are not columns in that list.
 */
package ysq.rpac.rpamc.common.constant;

public class YsqProcessConstant implements YsqBaseConstant {

	/**
	 * The private constructor stops instances and subclasses, so every constant is reached
	 * statically through the class name.
	 */
	private YsqProcessConstant() {
		super();
	}

	/**
	 * RPA 流程单据标识
	 */
	public static final String YSQ_PROCESS_TABLE = "ysq_rpa_process";

	/**
	 * RPA流程_金蝶原来单据配置标识
	 */
	public static final String YSQ_PROCESS_BILL_FIN = "RPAprocess";

	/**
	 * 流程类型：普通流程
	 */
	public static final String YSQ_PROCESS_TYPE_COMMON = "common";

	/**
	 * 流程类型：标准流程
	 */
	public static final String YSQ_PROCESS_TYPE_STANDARD = "standard";
	/**
	 * 附件控件标识
	 */
	public static final String ATTACH_KEY="attachmentpanel";

	/**
	 * 任务编码
	 */
	public static final String YSQ_PROC_CODE = "ysq_proc_code";

	/**
	 * 任务名称
	 */
	public static final String YSQ_PROC_NAME = "ysq_proc_name";

	/**
	 * 任务文件
	 */
	public static final String YSQ_PROC_FILE = "ysq_proc_file";

	/**
	 * 任务版本
	 */
	public static final String YSQ_PROC_VER = "ysq_proc_ver";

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
	 * 发布时间
	 */
	public static final String YSQ_PUBLISH_TIME = "ysq_publish_time";

	/**
	 * 流程说明
	 */
	public static final String YSQ_PROC_DESC = "ysq_proc_desc";

	/**
	 * 待处理超时时间
	 */
	public static final String YSQ_PENDING_TIMEOUT = "ysq_pending_timeout";

	/**
	 * 执行中超时时间
	 */
	public static final String YSQ_RUNNING_TIMEOUT = "ysq_running_timeout";

	/**
	 * 最小人工时长
	 */
	public static final String YSQ_HAND_DO_MIN = "ysq_hand_do_min";

	/**
	 * 自动停止时间
	 */
	public static final String YSQ_AUTO_STOP_TIME = "ysq_auto_stop_time";

	/**
	 * 操作失败重试次数
	 */
	public static final String YSQ_FAIL_TRY_TIMES = "ysq_fail_try_times";

	/**
	 * 关键字
	 */
	public static final String YSQ_KEY_WORDS = "ysq_key_words";

	/**
	 * 当前工作状态
	 */
	public static final String YSQ_WORK_STATUS = "ysq_work_status";
	/**
	 * 当前工作状态 已发布
	 */
	public static final String YSQ_WORK_STATUS_RELEASE = "release";

	/**
	 * 当前工作状态 预发布
	 */
	public static final String YSQ_WORK_STATUS_PRE_RELEASE = "pre_release";

	/**
	 * 当前工作状态 编辑态
	 */
	public static final String YSQ_WORK_STATUS_EDIT = "edit";

	/**
	 * 当前工作状态 时间戳
	 */
	public static final String YSQ_STATUS_CTIME = "ysq_status_ctime";

	/**
	 * 是否助手
	 */
	public static final String YSQ_IS_ASSISTANT = "ysq_is_assistant";

	/**
	 * 是否自启动
	 */
	public static final String YSQ_IS_START_UP = "ysq_is_start_up";

	/**
	 * 流程VER
	 */
	public static final String YSQ_STUDIO_VER = "ysq_studio_ver";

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
	 * 流程是否有变化
	 */
	public static final String YSQ_PRO_CHANGE= "ysq_pro_change";

	/**
	 * 是否根据参数分检版本
	 */
	public static final String YSQ_PARAM_TAG= "ysq_param_tag";

	/**
	 * 流程类型
	 */
	public static final String YSQ_PROC_TYPE= "ysq_proc_type";

	/**
	 * 版本数量
	 */
	public static final String YSQ_VERSION_COUNT= "ysq_version_count";

	/**
	 *  查询所有字段
	 */
	public static String selAllFileds() {
		// Order of the result: id, billno, org, billstatus, creator, then twenty-seven process
		// fields from YSQ_PROC_CODE to YSQ_PROC_TYPE, then createtime, thirty-three names in all.
		// Any caller that reads columns by position depends on this order, so add new names at the
		// end.
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("id"); //表单主键id
		selectFields.append(",");
		selectFields.append("billno"); //编号
		selectFields.append(",");
		selectFields.append("org");
		selectFields.append(",");
		selectFields.append("billstatus");
		selectFields.append(",");
		selectFields.append("creator");
		selectFields.append(",");
		selectFields.append(YSQ_PROC_CODE); //任务编码
		selectFields.append(",");
		selectFields.append(YSQ_PROC_NAME); //任务名称
		selectFields.append(",");
		selectFields.append(YSQ_PROC_FILE); //任务文件;
		selectFields.append(",");
		selectFields.append(YSQ_PROC_VER); //任务版本;
		selectFields.append(",");
		selectFields.append(YSQ_OWNER_USER_FID); //所有者标识;
		selectFields.append(",");
		selectFields.append(YSQ_OWNER_USER_ALIAS); //所有者姓名;
		selectFields.append(",");
		selectFields.append(YSQ_DEV_USER_FID); //开发者用户标识;
		selectFields.append(",");
		selectFields.append(YSQ_DEV_USER_ALIAS); //开发者姓名;
		selectFields.append(",");
		selectFields.append(YSQ_PUBLISH_TIME);  //发布时间;
		selectFields.append(",");
		// The description and the two timeout keys carry no inline comment; the pending and
		// running timeouts are separate columns, one for tasks waiting and one for tasks running.
		selectFields.append(YSQ_PROC_DESC);
		selectFields.append(",");
		selectFields.append(YSQ_PENDING_TIMEOUT);
		selectFields.append(",");
		selectFields.append(YSQ_RUNNING_TIMEOUT);
		selectFields.append(",");
		selectFields.append(YSQ_HAND_DO_MIN); //最小人工时长

		selectFields.append(",");
		selectFields.append(YSQ_AUTO_STOP_TIME);
		selectFields.append(",");
		selectFields.append(YSQ_FAIL_TRY_TIMES);
		selectFields.append(",");
		selectFields.append(YSQ_KEY_WORDS);
		selectFields.append(",");
		// The work status column and its timestamp column are read together, so that the status
		// can be matched with the time it was set.
		selectFields.append(YSQ_WORK_STATUS);
		selectFields.append(",");
		selectFields.append(YSQ_STATUS_CTIME);
		selectFields.append(",");
		selectFields.append(YSQ_IS_ASSISTANT);
		selectFields.append(",");
		selectFields.append(YSQ_IS_START_UP);
		selectFields.append(",");
		selectFields.append(YSQ_STUDIO_VER);
		selectFields.append(",");
		selectFields.append(YSQ_DISPATCH_TIME);
		selectFields.append(",");
		selectFields.append(YSQ_RUN_TIMES);
		selectFields.append(",");
		selectFields.append(YSQ_FAIL_TIMES); //流程失败次数

		// The change flag, parameter tag and process type are appended after the counters.
		// YSQ_VERSION_COUNT is not added, so it cannot be read through this list.
		selectFields.append(",");
		selectFields.append(YSQ_PRO_CHANGE);

		selectFields.append(",");
		selectFields.append(YSQ_PARAM_TAG);

		selectFields.append(",");
		selectFields.append(YSQ_PROC_TYPE);

		selectFields.append(",");
		// createtime is a base bill field, but it comes last, after the process fields, not with
		// id, billno and the rest.
		selectFields.append("createtime");
		return selectFields.toString();
	}
}
