/*
 * Defines the keys of the file operation log form and two helpers built from them. paramsKeyList
 * pairs each log field with a type tag, and adds a date pattern for the operation time, while
 * selAllFileds joins the primary key "id" and the same twelve fields into one comma-separated
 * list. Both helpers name the fields in the same order, so a field added to the form belongs in
 * both.
 */
package ysq.rpac.rpamc.common.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件操作日志实体
 * 
 */
public abstract class  YsqFileLogConstant implements YsqBaseConstant {

	/**
	 * 表单
	 */
	public static final String YSQ_FILE_LOG = "ysq_rpa_file_log";


	/**
	 * 文件标识
	 */
	public static final String YSQ_FILE_ID = "ysq_file_id";

	/**
	 * 文件名称
	 */
	public static final String YSQ_FILE_NAME = "ysq_file_name";

	/**
	 * 操作类型
	 */
	public static final String YSQ_OPT_TYPE = "ysq_opt_type";

	/**
	 * 操作人员ID
	 */
	public static final String YSQ_OPT_USER_ID = "ysq_opt_user_id";

	/**
	 * 操作人姓名
	 */
	public static final String YSQ_OPT_USER_NAME = "ysq_opt_user_name";


	/**
	 *  操作组织编码
	 */
	public static final String YSQ_OPT_ORG_CODE = "ysq_opt_org_code";

	/**
	 * 操作组织名称
	 */
	public static final String YSQ_OPT_ORG_NAME = "ysq_opt_org_name";


	/**
	 * 流程名称
	 */
	public static final String YSQ_PROC_NAME = "ysq_proc_name";

	/**
	 * 流程编码
	 */
	public static final String YSQ_PROC_CODE = "ysq_proc_code";

	/**
	 * 机器人别名
	 */
	public static final String YSQ_AGENT_ALIAS = "ysq_agent_alias";

	/**
	 * 操作描述
	 */
	public static final String YSQ_OPT_DESC = "ysq_opt_desc";

	/**
	 * 操作时间
	 */
	public static final String YSQ_OPT_TIME = "ysq_opt_time";

	/**
	 * Type tags placed as the second element of each paramsKeyList entry; they are plain strings,
	 * not Java types.
	 */
	public static final String T_STRING = "string";
	public static final String T_INTEGER = "integer";
	public static final String T_DATE = "date";
	public static final String T_LONG = "long";

	/**
	 * Builds a new list on every call, so a caller may change its copy without affecting others.
	 * Each entry is {fieldKey, typeTag}, and there are twelve entries in the order of the field
	 * constants.
	 */
	public static final List<String[]> paramsKeyList(){
		List<String[]> paramsKeyList = new ArrayList<String[]>();
		paramsKeyList.add(new String[]{YSQ_FILE_ID,T_LONG});
		paramsKeyList.add(new String[]{YSQ_FILE_NAME,T_STRING});
		paramsKeyList.add(new String[]{YSQ_OPT_TYPE,T_STRING});
		paramsKeyList.add(new String[]{YSQ_OPT_USER_ID,T_LONG});
		paramsKeyList.add(new String[]{YSQ_OPT_USER_NAME,T_STRING});
		paramsKeyList.add(new String[]{YSQ_OPT_ORG_CODE,T_STRING});
		paramsKeyList.add(new String[]{YSQ_OPT_ORG_NAME,T_STRING});
		paramsKeyList.add(new String[]{YSQ_PROC_NAME,T_STRING});
		paramsKeyList.add(new String[]{YSQ_PROC_CODE,T_INTEGER});
		paramsKeyList.add(new String[]{YSQ_AGENT_ALIAS,T_STRING});
		paramsKeyList.add(new String[]{YSQ_OPT_DESC,T_STRING});

		// Only this entry has a third element, the date pattern, so readers must check the array
		// length before using index 2. Milliseconds follow a comma, not a dot: "12:30:05,123" fits
		// the time part of this pattern, and "12:30:05.123" does not.
		paramsKeyList.add(new String[]{YSQ_OPT_TIME,T_DATE,"yyyy-MM-dd HH:mm:ss,SSS"});
		return paramsKeyList;
	}

	/**

	 * 查询所有字段

	 * @return String
	 */
	public static final String selAllFileds() {

		// Each comma is appended before the next name, so there is no trailing comma. The result
		// is "id,ysq_file_id,ysq_file_name,...,ysq_opt_time", thirteen names in all.
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("id"); //表单主键id
		selectFields.append(",");
		selectFields.append(YSQ_FILE_ID);
		selectFields.append(",");
		selectFields.append(YSQ_FILE_NAME);
		selectFields.append(",");
		selectFields.append(YSQ_OPT_TYPE);
		selectFields.append(",");
		selectFields.append(YSQ_OPT_USER_ID);
		selectFields.append(",");
		selectFields.append(YSQ_OPT_USER_NAME);
		selectFields.append(",");
		selectFields.append(YSQ_OPT_ORG_CODE);
		selectFields.append(",");
		selectFields.append(YSQ_OPT_ORG_NAME);
		selectFields.append(",");
		selectFields.append(YSQ_PROC_NAME);
		selectFields.append(",");
		selectFields.append(YSQ_PROC_CODE);
		selectFields.append(",");
		selectFields.append(YSQ_AGENT_ALIAS);
		selectFields.append(",");
		selectFields.append(YSQ_OPT_DESC);
		selectFields.append(",");
		selectFields.append(YSQ_OPT_TIME);
		return selectFields.toString();
	}
}
