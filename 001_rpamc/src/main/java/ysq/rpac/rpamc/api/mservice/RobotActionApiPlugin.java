/*
 * Serves two robot-management web API calls, chosen by request URL, after the "commtoken" request
 * header has been resolved to an agent by AgentServiceHelper.checkCommonToken. One call renames
 * the agent and the other deletes its robot records. Each writes the database first and then
 * updates the shared RobotCache singleton, so the cached state follows what was saved. Every reply
 * is an ISearchApiResultVO with code 0 and SUCCESS, or code 1 and a message.
 */
package ysq.rpac.rpamc.api.mservice;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;

public class RobotActionApiPlugin implements IBillWebApiPlugin{

    /**
     * Both URL constants are also switch labels in doCustomService, so they must stay compile-time
     * constants and match the request URL exactly.
     */
    public static final String unbindURL = "/app/ysq_rpamc/unbind";
    public static final String modifyAliasURL = "/app/ysq_rpamc/modifyAlias";

    /**
     * Shared singleton cache of agents keyed by comm token; both handlers write to it after the
     * database call.
     */
    private RobotCache robotCache = RobotCache.getInstance();

    @Override
    public String getVersion() {
        return "2.0";
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {

        String url = ctx.getRequestURL();
        Object commtoken = ctx.getRequestHeaders().get("commtoken");
        // Rejecting a missing or empty header here lets the handlers call toString on it without
        // their own null check.
        if (ObjectUtils.isEmpty(commtoken)){
            return ISearchApiResultVO.fail("commtoken is none!", 1);
        }

        // 校验agent信息
        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
        if(null == agent){
            return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
        }

        // Any other URL gets a failure with message "404" and code 1, not an HTTP status.
        switch (url){
            case unbindURL:
                return unbind(ctx); // 应用机器人解绑
            case modifyAliasURL:
                return modifyAlias(ctx); // 修改虚拟机器人昵称
            default:
                return ISearchApiResultVO.fail("404", 1);
        }
    }

    /**
     *  修改虚拟机器人昵称
     */
    private ApiResult modifyAlias(WebApiContext ctx){

        // The token is resolved a second time, so a rename fails with ROBOTNONE if the agent is
        // gone between the two checks.
        Object commtoken = ctx.getRequestHeaders().get("commtoken");
        // 校验agent
        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
        if (null == agent){
            return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
        }

        // Only a missing key or null value is rejected; an empty string is accepted and saved as
        // the alias.
        Object agentAlias = ctx.getData().get("agentAlias");
        if(null == agentAlias){
            return ISearchApiResultVO.fail(BaseVO.PARAMNONE, 1);
        }
        agent.setAgentAlias(agentAlias.toString());
        // 持久化
        DynamicObject agentDb = agent.buildDynamicObject();
        // The row is built from the resolved agent with its new alias, and it is saved before the
        // cache put.
        SaveServiceHelper.update(agentDb);

        // 本地缓存修改
        robotCache.put(commtoken.toString(),agent);

        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }

    /**
     *  应用机器人解绑（所有对应该token的agent）
     */
    private ApiResult unbind(WebApiContext ctx){

        Object commtoken = ctx.getRequestHeaders().get("commtoken");
        // 校验agent
        AgentServiceHelper.checkCommonToken(commtoken.toString());

        // Deletes every ysq_rpa_agent row with this token whose type is "robot" or
        // "standardRobot"; the "or" lives inside the second filter, which is then combined with
        // the token filter.
        if (commtoken != null) {
            String comtokenStr = commtoken.toString();
            QFilter commtokenFilter = new QFilter("ysq_comm_token", "=", comtokenStr);
            QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", "robot");
            agentTypeFilter.or(new QFilter("ysq_agent_type", "=", "standardRobot"));
            QFilter[] filters = {commtokenFilter, agentTypeFilter};

            // 删除数据库中当前机器人
            DeleteServiceHelper.delete("ysq_rpa_agent", filters);

            // Drops the cached agent for this token after the rows are deleted.
            robotCache.remove(commtoken.toString());
        }

        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }


}
