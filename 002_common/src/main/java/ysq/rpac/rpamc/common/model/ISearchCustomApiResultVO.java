/*
 * Builds the code, msg and result triple through three factories: ok sets code 0 with
 * BaseVO.SUCCESS, success adds a result to that, and fail takes any message and code.
 */
package ysq.rpac.rpamc.common.model;

import java.io.Serializable;

/**
 * Data of the controllers' CustomApiResult: code (0 = success), msg and result.
 */
public class ISearchCustomApiResultVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An int, so a freshly constructed instance reads code 0, the success value, until setCode
     * runs.
     */
    private int code;
    private String msg;
    private Object result;

    public ISearchCustomApiResultVO() {
    }

    /**
     * Does not reject code 0, and result stays null.
     */
    public static ISearchCustomApiResultVO fail(String msg, int code) {
        ISearchCustomApiResultVO vo = new ISearchCustomApiResultVO();
        vo.setCode(code);
        vo.setMsg(msg);
        return vo;
    }

    public static ISearchCustomApiResultVO ok() {
        ISearchCustomApiResultVO vo = new ISearchCustomApiResultVO();
        vo.setCode(0);
        vo.setMsg(BaseVO.SUCCESS);
        return vo;
    }

    public static ISearchCustomApiResultVO success(Object result) {
        ISearchCustomApiResultVO vo = ok();
        vo.setResult(result);
        return vo;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        // Sets only this field; unlike ISearchApiResultVO.setCode, nothing else is kept in step.
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
