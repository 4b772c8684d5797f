/*
 * Holds the window status codes a robot can take. Only the unbound code is defined.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 机器人窗口状态(ysq_win_status)
 */
public enum HkWinStatusEnums {
    /**
     * 未绑定
     */
    UNBIND("unbind");

    private String code;

    HkWinStatusEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
