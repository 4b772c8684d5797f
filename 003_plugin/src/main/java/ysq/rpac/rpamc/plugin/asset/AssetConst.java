package ysq.rpac.rpamc.plugin.asset;

/**
 * Description : 变量维护常量
 **/
public interface AssetConst {
    /** 按钮 - 日志按钮 */
    String LOG_BUTTON = "ysq_btn_log";
    /** 列表标识 */
    String LIST_BILLLISTAP = "billlistap";
    /** 变量维护标识 */
    String ASSET_MODEL = "ysq_rpa_asset";
    /** 变量名 */
    String ASSET_NAME = "ysq_asset_name";
    /** ID */
    String ASSET_ID = "id";
    /** ES - ID */
    String ES_ASSET_ID = "ysq_assetid";
    /** 路由参数名 */
    String PARAM_KEY = "assetId";
    /** 日志标识 */
    String LOG_PAGE_ID = "ysq_asset_log";
    /** ES - 用户名 */
    String ES_USER_NAME = "username";
}
