package ysq.rpac.rpamc.common.model;

import kd.bos.entity.api.ApiResult;

/**
 * Result of the robot and designer web APIs: code (0 = success), msg and result. The platform
 * fields of ApiResult are kept in step: success is code == 0, message is msg, data is result.
 */
public class ISearchApiResultVO extends ApiResult {

    private int code;
    private String msg;
    private Object result;

    public ISearchApiResultVO() {
        super();
    }

    /**
     * Passing code 0 gives a result marked successful, whatever the message.
     */
    public static ISearchApiResultVO fail(String msg, int code) {
        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        apiResult.setCode(code);
        apiResult.setMsg(msg);
        return apiResult;
    }

    /**
     * A failure with code 1.
     */
    public static ISearchApiResultVO fail(String msg) {
        return fail(msg, 1);
    }

    /**
     * Result and data stay null until setResult is called.
     */
    public static ISearchApiResultVO ok() {
        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only this setter keeps success in step; calling setSuccess directly leaves code as it was.
     */
    public void setCode(int code) {
        this.code = code;
        setSuccess(code == 0);
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
        setMessage(msg);
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
        setData(result);
    }
}
