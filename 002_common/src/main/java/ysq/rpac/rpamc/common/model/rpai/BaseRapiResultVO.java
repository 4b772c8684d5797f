/*
 * A serializable bean holding the single action string of a heartbeat reply; nothing checks the
 * value against the documented actions.
 */
package ysq.rpac.rpamc.common.model.rpai;

import java.io.Serializable;

/**
 * 心跳返回给机器人的结果。action: nothing / proc_run / proc_stop。
 */
public class BaseRapiResultVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String action;

    public BaseRapiResultVO() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
