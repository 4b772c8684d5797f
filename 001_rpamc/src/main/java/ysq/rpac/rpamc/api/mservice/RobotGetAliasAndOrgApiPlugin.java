/*
 * Returns a client's agent display name and department. It reads the current user's first
 * department from UserServiceHelper, then looks up ysq_rpa_agent rows. For agentType "assistant"
 * it uses the row whose agent number is the user id; otherwise it uses the "robot" and
 * "standardRobot" rows whose number is the agentDcode parameter. Matching rows supply alias, id
 * and department through setOrg, which falls back to the user's department. The non-assistant path
 * also adds licence flags, and every success result carries loginMode "cloud".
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
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.common.utils.ObjectToMapListUtils;

public class RobotGetAliasAndOrgApiPlugin implements IBillWebApiPlugin {

	private static Log log = LogFactory.getLog(RobotGetAliasAndOrgApiPlugin.class);

	@Override
	public String getVersion() {
		return "2.0";
	}

	/**
	 * 获取虚机器人名
	 */
	@Override
	public ApiResult doCustomService(WebApiContext ctx) {

		Map<String, Object> params = ctx.getData();

		// 获取用户部门信息
		Long userId = RequestContext.get().getCurrUserId();
		List<Long> userIds = new ArrayList<Long>();
		userIds.add(userId);
		List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);

		if (CollectionUtils.isEmpty(userInfoList)) {
			return ISearchApiResultVO.fail(BaseVO.USERNONE, 1);
		}
		// Only the first user returned, and below only the first entry of its entryentity list,
		// supply the fallback department id, number and name.
		Map<String, Object> uservo = userInfoList.get(0);
		Object entryentity = uservo.get("entryentity");
		Object username = uservo.get("username").toString();

		List<Map> list = ObjectToMapListUtils.castList(entryentity, Map.class);
		DynamicObject dpt = (DynamicObject) list.get(0).get("dpt");
		String curOrgId = dpt.get("id").toString();
		String curOrgCode = dpt.get("number").toString();
		String curOrgname = dpt.get("name").toString();

		// 封装结果
		Map<String, Object> result = new HashMap<String, Object>();

		// The username key is added only when the value is not empty.
		if (ObjectUtils.isNotEmpty(username)) {
			result.put("username", username.toString());
		}

		QFilter agentFilter = null;
		// Assistant path: a missing row and a load exception both return USER_NO_APPLY_ASSISTANT
		// with code 1.
		if ("assistant".equals(params.get("agentType"))) {
			// agent名选取当前用户
			if (null != userId) {
				agentFilter = new QFilter("ysq_agent_no", "=", userId.toString());
			}
			// agentType equals "assistant" here, so this filter matches ysq_agent_type
			// "assistant".
			Object typeObj = params.get("agentType");
			QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", typeObj.toString());

			QFilter[] filters = new QFilter[] { agentFilter, agentTypeFilter };
			DynamicObject agent = null;
			try {
				agent = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", YsqAgentConstant.selAllFileds(), filters);
				if (null == agent) {
					return ISearchApiResultVO.fail(BaseVO.USER_NO_APPLY_ASSISTANT, 1);
				}
				result.put("id", agent.get("id").toString());
				result.put("agentAlias", agent.getString("ysq_agent_alias"));
			}catch(Exception e){
				log.debug(e.getMessage());
				return ISearchApiResultVO.fail(BaseVO.USER_NO_APPLY_ASSISTANT, 1);
			}

			// Reached only with a found agent, since both failure cases returned above.
			setOrg(agent, curOrgId, curOrgCode, curOrgname, result);

		} else {
			// agent名选取入参
			Object dcodeObj = params.get("agentDcode");
			if (null != dcodeObj) {
				agentFilter = new QFilter("ysq_agent_no", "=", dcodeObj.toString());
			}
			// 虚拟机器人
			QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", "robot");
			QFilter[] filters = new QFilter[] { agentFilter, agentTypeFilter };

			try {
				DynamicObject agentRobot = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent",
						YsqAgentConstant.selAllFileds(), filters);
				if (null == agentRobot) {
					// With no robot row, the alias falls back to the raw agentDcode value, which
					// is null if the parameter is absent.
					result.put("agentAlias", params.get("agentDcode"));
				} else {
					result.put("agentAlias", agentRobot.getString("ysq_agent_alias"));
					result.put("id", agentRobot.get("id").toString());
					// 部门
					setOrg(agentRobot, curOrgId, curOrgCode, curOrgname, result);
				}
			}catch(Exception e) {
				// The exception is logged at debug level, and the keys from this lookup are left
				// out of the result.
				log.debug(e.getMessage());
			}
			// 标准机器人
			agentTypeFilter = new QFilter("ysq_agent_type", "=", "standardRobot");

			filters = new QFilter[] { agentFilter, agentTypeFilter };
			try {
				DynamicObject agentCommon = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent",
						YsqAgentConstant.selAllFileds(), filters);
				if (null == agentCommon) {
					result.put("agentAliasCommon", params.get("agentDcode"));
				} else {
					result.put("agentAliasCommon", agentCommon.getString("ysq_agent_alias"));
					// If both rows exist, this second lookup overwrites id and the org keys, while
					// the aliases stay apart under "agentAlias" and "agentAliasCommon".
					result.put("id", agentCommon.get("id").toString());
					// 部门
					setOrg(agentCommon, curOrgId, curOrgCode, curOrgname, result);
				}
			}catch(Exception e) {
				log.debug(e.getMessage());
			}

			// 机器人license验证
			result.put("canUseRobot", LicenseUtils.remainingLicCheck("robot")); // 虚机器人数
			// APP剩余坐席
			result.put("canUseApp", LicenseUtils.remainingCsLicCheck());
		}

		// 代表云客户端
		result.put("loginMode", "cloud");

		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		apiResult.setResult(result);
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);

		return apiResult;
	}

	/**
	 * 部门赋值
	 */
	private void setOrg(DynamicObject agent, String curOrgId, String curOrgCode, String curOrgname,
			Map<String, Object> result) {

		// Empty strings mean "not set", and each field falls back on its own. For example, an
		// agent org with an id but an empty name gives orgId from the agent and curOrgName from
		// the user's department; with no org at all, all three come from the user.
		String orgCode = "";
		String orgName = "";
		String orgId = "";

		if (ObjectUtils.isNotEmpty(agent.get("org"))) {
			DynamicObject orgq = agent.getDynamicObject("org");
			orgId = orgq.getString("id");
			orgCode = orgq.getString("number");
			orgName = orgq.getString("name");
		}

		result.put("orgId", StringUtils.isEmpty(orgId) ? curOrgId : orgId);
		result.put("orgCode", StringUtils.isEmpty(orgCode) ? curOrgCode : orgCode);
		result.put("curOrgName", StringUtils.isEmpty(orgName) ? curOrgname : orgName);
	}

}
