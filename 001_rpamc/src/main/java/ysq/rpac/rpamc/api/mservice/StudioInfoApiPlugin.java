/*
 * Serves two studio endpoints, chosen by an exact match on the request URL. The user-info endpoint
 * returns the current user's id and user name. The license-check endpoint succeeds only if an
 * agent record of type studio exists whose agent number is the user id. Any other URL gets a
 * failure result carrying "404" with code 1.
 */
package ysq.rpac.rpamc.api.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;

import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;

/**
 * @Description 用户信息接口
 */
public class StudioInfoApiPlugin implements IBillWebApiPlugin {

    /**
     * These paths are compared exactly with ctx.getRequestURL in the switch below, so editing them
     * changes the routing.
     */
    public static final String checklicURL = "/app/ysq_rpamc/checklic";
    public static final String userInfoURL = "/app/ysq_rpamc/userInfo";

    @Override
    public String getVersion() {
        return "2.0";
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        String url = ctx.getRequestURL();

        // A switch on a String throws NullPointerException if the URL is null.
        switch (url) {
            case userInfoURL:
                return userInfo(ctx);
            case checklicURL:
                return checklic(ctx);
            default:
                return ISearchApiResultVO.fail("404", 1);
        }
    }

    /**
     * @descrption: 通过access_token获取用户信息
     * @return: ApiResult
     */
    private ApiResult userInfo(WebApiContext ctx) {
        Long userId = RequestContext.get().getCurrUserId();

        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
        // When no user is found, the call fails with USER_NO_APPLY_STUDIO and code 1.
        if (CollectionUtils.isEmpty(userInfoList)) {
            return ISearchApiResultVO.fail(BaseVO.USER_NO_APPLY_STUDIO, 1);
        }
        Map<String, Object> user = userInfoList.get(0);

        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        // The result map has exactly two keys, id and userName.
        Map<String, Object> result = new HashMap<>();
        result.put("id", userId);
        result.put("userName", user.get("username").toString());
        apiResult.setResult(result);
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }

    private ApiResult checklic(WebApiContext ctx) {
        Long userId = RequestContext.get().getCurrUserId();
        //是否查询到已存在数据
        QFilter agentFilter = new QFilter("ysq_agent_no", "=", userId.toString());
        QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", "studio");
        QFilter[] filters = new QFilter[]{agentFilter, agentTypeFilter};

        DynamicObject agent = QueryServiceHelper.queryOne("ysq_rpa_agent", YsqAgentConstant.selAllFileds(), filters);
        // With no matching row, the call fails with NO_LIS and code 1.
        if (null == agent) {
            return ISearchApiResultVO.fail(BaseVO.NO_LIS, 1);
        }

        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        // On success the result is only the user id.
        apiResult.setResult(userId);
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }

}
