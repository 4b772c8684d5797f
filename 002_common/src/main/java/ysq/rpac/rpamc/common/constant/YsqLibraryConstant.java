/*
 * Names the component library form and the keys of its fields, and builds the comma-separated
 * field list used to query that form. selAllFileds writes literal column names and does not use
 * the constants, so renaming a constant leaves the list as it is. FIELD_LIB_FID is the primary key
 * "id" itself.
 */
package ysq.rpac.rpamc.common.constant;

public class YsqLibraryConstant implements YsqBaseConstant {

	/**
	 * RPA 组件库单据标识
	 */
	public static final String TABLE_RPA_LIBRARY = "ysq_rpa_library";

	/**
	 * 组件版本
	 */
	public static final String FIELD_LIB_VER = "ysq_lib_ver";

	/**
	 * 组件编码
	 */
	public static final String FIELD_LIB_CODE = "ysq_lib_code";

	/**
	 * 组件主键id
	 */
	public static final String FIELD_LIB_FID = "id";

	/**
	 * 组件描述
	 */
	public static final String FILED_LIB_DESC = "ysq_lib_desc";

	/**
	 * 组件菜单
	 */
	public static final String FILED_LIB_MENU = "ysq_lib_menu";

	/**
	 * 组件显示名称
	 */
	public static final String FILED_LIB_SHOW_NAME = "ysq_lib_show_name";

	/**
	 * 文件大小
	 */
	public static final String FILED_LIB_SIZE = "ysq_lib_size";

	/**
	 * 是否流程描述变更
	 */
	public static final String FILED_LIB_PRO_CHANGE = "ysq_lib_pro_change";

	/**
	*  查询所有字段
	*/
	public static String selAllFileds() {
		// The list starts with the base bill fields and then adds the library fields. A comma is
		// written before each later name, so the string neither begins nor ends with a comma.
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("id"); //表单主键id
		selectFields.append(",");
		// org, billstatus, creator and modifytime have no constant in this class and appear only
		// as literals here.
		selectFields.append("org");
		selectFields.append(",");
		selectFields.append("billstatus");
		selectFields.append(",");
		selectFields.append("creator");
		selectFields.append(",");
		selectFields.append("modifytime");

		selectFields.append(",");
		selectFields.append("ysq_lib_ver");
		selectFields.append(",");
		selectFields.append("ysq_lib_code");
		selectFields.append(",");
		selectFields.append("ysq_lib_desc");
		selectFields.append(",");
		selectFields.append("ysq_lib_menu");
		selectFields.append(",");
		selectFields.append("ysq_lib_show_name");
		selectFields.append(",");
		selectFields.append("ysq_lib_size");
		selectFields.append(",");
		selectFields.append("ysq_lib_show_name");
		selectFields.append(",");
		selectFields.append("ysq_lib_pro_change");
		return selectFields.toString();
	}
}
