/*
 * Exposes a GET endpoint that renames a robot agent found through the "commtoken" request header.
 * The alias is validated first. The token then resolves the agent through AgentServiceHelper, and
 * the alias is saved on the agent's ysq_rpa_agent record. Finally the RobotCache entry under the
 * same token is replaced, so the stored and cached copies agree. Rejections put code 1 in the
 * result data, and success puts code 0 with "success".
 */
package ysq.rpac.rpamc.controller.alias;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;

/**
 * 更新别名
 */
@ApiController(value = "alias", desc = "更改别名")
public class AliasController {

    /**
     * Header name for the agent's communication token; the header's value is also the RobotCache
     * key written at the end.
     */
    private static final String TOKEN = "commtoken";
    private RobotCache robotCache = RobotCache.getInstance();

    @ApiGetMapping(value = "/alias/update", desc = "更改机器人别名")
    public CustomApiResult<ISearchCustomApiResultVO> updateAlias(@ApiParam("机器人别名") String alias) {
        // A null or empty alias is rejected before any header or database access.
        if (alias == null || alias.isEmpty()) {
            CustomApiResult result = new CustomApiResult();
            result.setData(ISearchCustomApiResultVO.fail("别名不能为空", 1));
            return result;
        }
        // 机器人别名限制
        if (alias.length() > 100) {
            // Reached only when the alias is longer than 100 characters: a 100-character alias
            // passes and a 101-character one is rejected with code 1.
            CustomApiResult result = new CustomApiResult();
            result.setData(ISearchCustomApiResultVO.fail("机器人别名长度不能超过128", 1));
            return result;
        }

        Map<String, String> requestHeaders = ServiceApiContext.getRequest().getRequestHeaders();
        String token = requestHeaders.get(TOKEN);
        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(token);
        // When the token lookup yields no agent, nothing is written and BaseVO.ROBOTNONE is
        // returned.
        if (null == agent) {
            CustomApiResult result = new CustomApiResult();
            result.setData(ISearchCustomApiResultVO.fail(BaseVO.ROBOTNONE, 1));
            return result;
        }
        agent.setAgentAlias(alias);
        agent.buildDynamicObject();
        Long fid = agent.getFid();
        // The record is reloaded by fid and only ysq_agent_alias is set on it before saving, while
        // the updated VO above is what goes into the cache.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(fid, "ysq_rpa_agent");
        dynamicObject.set("ysq_agent_alias", alias);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // The cache is refreshed only after the save call returns, keyed by the same header token
        // used for the lookup.
        robotCache.put(token, agent);

        ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
        result.setCode(0);
        result.setMsg("success");
        CustomApiResult customApiResult = new CustomApiResult();
        customApiResult.setData(result);
        return customApiResult;
    }
}
