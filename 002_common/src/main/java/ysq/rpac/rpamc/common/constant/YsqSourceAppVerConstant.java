package ysq.rpac.rpamc.common.constant;

/**
 * APPstore 上的版本信息
 *
 */
public class YsqSourceAppVerConstant {
	
	/**
	 * 标识ID
	 */
	public static final String ID="id";
	
	/**
	 * 应用ID
	 */
	public static final String NUMBER="number";
	
	/**
	 * 应用编码
	 */
	public static final String APPNUMBER="appnumber";
	
	/**
	 * 应用名称
	 */
	public static final String APP_NAME="appname";
	
	/**
	 * 流程版本
	 */
	public static final String PROCESS_VERSION="processversion";
	
	/**
	 * 修改时间
	 */
	public static final String MODIFYTIME="modifytime";
	
	/**
	 * 更新描述
	 */
	public static final String UPDATEDESC="updatedesc";

}
