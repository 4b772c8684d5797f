/*
 * Holds page string constants: the download address for the agent and the parameter key that marks
 * a page opened from the mobile app.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 金蝶云页面常量
 *
 */
public class YsqKdPageConstant {

    public static final String AGENT_DOWNLOAD_URL = "https://vip.kingdee.com/article/264041405184343552";

    /**
     * 是否从移动端打开
     */
    public static final String IS_APP_OPEN = "isAppOpen";
}
