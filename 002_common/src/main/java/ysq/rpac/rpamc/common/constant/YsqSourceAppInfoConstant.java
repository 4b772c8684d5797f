package ysq.rpac.rpamc.common.constant;

/**
 * APPstore 上的Info
 */
public class YsqSourceAppInfoConstant {
	
	/**
	 * 主键
	 */
	public static final String ID="id";
	
	/**
	 * 创建时间
	 */
	public static final String CREATE_TIME="createtime";
	
	/**
	 * 修改时间
	 */
	public static final String MODIFY_TIME="modifytime";
	
	/**
	 * 应用名称
	 */
	public static final String NAME="name";
	
	/**
	 * 所属产品线
	 */
	public static final String PRODUCT_LINE="productline";
	
	/**
	 * 所属相关流程名称
	 */
	public static final String PROCESS_NAME="processname";
	
	/**
	 * 开发者编码
	 */
	public static final String DEVELOPERS_CODE="developerscode";
	
	/**
	 * 开发者名字
	 */
	public static final String DEVELOPERS_NAME="developersname";
	
	/**
	 * 特性
	 */
	public static final String CHARACTERISTICS="characteristics";
	
	/**
	 * 备注
	 */
	public static final String NOTE="note";
	
	/**
	 * 所属相关流程编码
	 */
	public static final String PROCESS_CODE="processcode";
	
	/**
	 * 应用id
	 */
	public static final String PERMITID="permitid";
	
	/**
	 * 应用编码
	 */
	public static final String PERMITCODE="permitcode";
	
	/**
	 * 图片地址
	 */
	public static final String PICTUREURL="pictureurl";
	
	/**
	 * 应用简介
	 */
	public static final String APP_DESC="appdesc";
	
	/**
	 * 更多
	 */
	public static final String MORE="more";
	
	/**
	 * 应用当前最新版本ID
	 */
	public static final String EDITION_ID="editionid";
	
	/**
	 * 行业分类
	 */
	public static final String INDUSTRY="industry";
	
	/**
	 * 所属组名
	 */
	public static final String GROUP_NAME="groupname";
	
	/**
	 * 编号
	 */
	public static final String NUMBER="number";
	
	/**
	 * 是否为最新的版本
	 */
	public static final String LASTEST_EDITION="lastestedition";
	
	/**
	 * 应用编码
	 */
	public static final String PEIMIT_CODE="peimitcode";
	
	/**
	 * 应用范围
	 */
	public static final String SCOPE="scope";
	
	/**
	 * 关键词
	 */
	public static final String KEYWORD="keyword";
	
	/**
	 * 相关系统列表
	 */
	public static final String INVOLVESYSTEM="involvesystem";

}
