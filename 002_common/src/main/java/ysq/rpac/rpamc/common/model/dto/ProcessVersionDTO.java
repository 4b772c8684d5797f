/*
 * Pairs a process code with a process version so the two can travel as one page parameter.
 * toString emits fastjson text built from the getters, which gives the keys procCode and
 * procVersion.
 */
package ysq.rpac.rpamc.common.model.dto;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;

/**
 * 流程编码和版本号，作为页面参数以 JSON 传递(procCode, procVersion)。
 */
public class ProcessVersionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String procCode;
    private String procVersion;

    public ProcessVersionDTO() {
    }

    /**
     * Either argument may be null; by default fastjson leaves a null field out of the toString
     * text.
     */
    public ProcessVersionDTO(String procCode, String procVersion) {
        this.procCode = procCode;
        this.procVersion = procVersion;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getProcVersion() {
        return procVersion;
    }

    public void setProcVersion(String procVersion) {
        this.procVersion = procVersion;
    }

    /** The JSON form the opened page parses back (ScheduleEditPlugin reads routerParam.toString()). */
    @Override
    public String toString() {
        // Serializing through the getters means renaming a getter renames the key the receiving
        // page reads.
        return JSON.toJSONString(this);
    }
}
