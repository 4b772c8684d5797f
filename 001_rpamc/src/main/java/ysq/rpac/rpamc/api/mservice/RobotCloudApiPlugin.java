/*
 * Forwards two read-only web API calls, chosen by request URL, to a new RpaSercviceImpl, passing
 * the request body map unchanged. Whatever the service returns becomes the result of a reply with
 * code 0 and SUCCESS. Unlike the other plugins here, it reads no commtoken header. An unmatched
 * URL gets a failure with message "404" and code 1.
 */
package ysq.rpac.rpamc.api.mservice;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import ysq.rpac.rpamc.api.oapi.impl.RpaSercviceImpl;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;

public class RobotCloudApiPlugin implements IBillWebApiPlugin {

    private static Log log = LogFactory.getLog(RobotCloudApiPlugin.class);

    public static final String getParamsURL = "/app/ysq_rpamc/getParams";
    public static final String getTaskStatusURL = "/app/ysq_rpamc/getTaskStatus";

    @Override
    public String getVersion() {
        return "2.0";
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {

        String url = ctx.getRequestURL();

        switch (url) {
            case getParamsURL: return getParams(ctx); // 获取入参，返参
            case getTaskStatusURL: return getTaskStatus(ctx); // 获取任务状态
            default: return ISearchApiResultVO.fail("404", 1);
        }
    }

    /**
     * 获取任务状态
     */
    private ApiResult getTaskStatus(WebApiContext ctx) {
        // The body map goes to the service as is, with no checks on its keys here.
        Map<String, Object> param = ctx.getData();

        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        // 调应用插件的接口
        Object resMap = new RpaSercviceImpl().getTaskStatus(param);
        // The service result is passed through untyped, and code 0 is set whatever its content.
        apiResult.setResult(resMap);
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);

        return apiResult;
    }

    /**
     * 获取入参，返参
     */
    private ApiResult getParams(WebApiContext ctx) {
        Map<String, Object> param = ctx.getData();

        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        // A fresh RpaSercviceImpl is created for each call, so no instance is shared between
        // requests.
        apiResult.setResult(new RpaSercviceImpl().getParams(param));

        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }

}
