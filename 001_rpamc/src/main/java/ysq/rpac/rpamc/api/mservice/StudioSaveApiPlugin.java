/*
 * Saves the calling user's studio agent through a custom web API call. It first looks up the
 * current user, then loads the "ysq_rpa_agent" record whose agent number is that user's id and
 * whose type is "studio". It copies the request's access_token header onto that record and passes
 * the agent, user and request data to AgentServiceHelper.saveAgent. The returned map becomes the
 * result with code 0. A missing user, a missing agent or any exception ends early with code 1 and
 * a message.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;

public class StudioSaveApiPlugin implements IBillWebApiPlugin {

	private static Log log = LogFactory.getLog(StudioSaveApiPlugin.class);

	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public ApiResult doCustomService(WebApiContext ctx) {
		Map<String, Object> params=ctx.getData();
		Long userId = RequestContext.get().getCurrUserId();
		List<Long> userIds = new ArrayList<>();
		userIds.add(userId);
		List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
		if (CollectionUtils.isEmpty(userInfoList)) {
			// The user lookup is by the current user's id alone, so an empty list means that id
			// has no user record.
			return ISearchApiResultVO.fail(BaseVO.USERNONE,1);
		}
		Map<String, Object> user=userInfoList.get(0);
		// The agent number is stored as text, so the numeric user id is converted with toString
		// before it is compared.
		QFilter filterAgentNo=new QFilter("ysq_agent_no","=",userId.toString());
		QFilter filterYsq_agent_type=new QFilter("ysq_agent_type","=","studio");
		QFilter[] filters=new QFilter[] {filterAgentNo,filterYsq_agent_type};
		String feild = YsqAgentConstant.selAllFileds();
		DynamicObject agent=null;
		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		try {
			agent = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", feild, filters);
		}catch (Exception e) {
			log.debug(e.getMessage());
			apiResult.setCode(1);
			apiResult.setMsg(e.getMessage());
			return apiResult;
        }
		// No studio agent exists for this user, so nothing is saved.
		if(ObjectUtils.isEmpty(agent)) {
			return ISearchApiResultVO.fail(BaseVO.USER_NO_APPLY_STUDIO,1);
		}
		// The header is set on the loaded object before saveAgent runs, so the save sees the
		// caller's current token.
		agent.set("ysq_access_token", ctx.getRequestHeaders().get("access_token"));
		Map<String, Object> rpaRobot = new HashMap<>();
		try {
			rpaRobot=AgentServiceHelper.saveAgent(agent,user,params);
		}catch (Exception e) {
			log.error(e);
			apiResult.setCode(1);
			apiResult.setMsg(e.getMessage());
			return apiResult;
        }
		apiResult.setResult(rpaRobot);
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);
		return apiResult;
	}

}
