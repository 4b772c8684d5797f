/*
 * Marks the calling robot offline. The commtoken header is checked and resolved to an agent, then
 * AgentChangeTask.doTask runs. Next, the ysq_rpa_agent row with that token is loaded, its
 * ysq_data_status is set to the OFFLINE code and saved, and the cached agent for the token is
 * replaced with the updated object. Failures return code 1 with ROBOTNONE or a missing-token
 * message.
 */
package ysq.rpac.rpamc.api.mservice;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.task.AgentChangeTask;

public class RobotExitOutPlugin implements IBillWebApiPlugin {

	private Log log = LogFactory.getLog(this.getClass());
	private RobotCache robotCache = RobotCache.getInstance();

	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public ApiResult doCustomService(WebApiContext ctx) {

		// The success reply is built up front and returned unchanged at the end; each failure path
		// returns its own fail result instead.
		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);

		Object commtoken = ctx.getRequestHeaders().get("commtoken");
		ctx.getData();
		if (ObjectUtils.isEmpty(commtoken)) {
			return ISearchApiResultVO.fail("commtoken is none!", 1);
		}
		String commToken = commtoken.toString();
		CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commToken);
		if (null == agent) {
			return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
		}

		// The task runs before this agent's row is loaded, so the OFFLINE status written below is
		// saved after whatever the task changes.
		AgentChangeTask task = new AgentChangeTask();
		// 调用任务，更新所有前虚拟机器人状态
		task.doTask();

		DynamicObject agentDb = null;
		QFilter[] filters = new QFilter[] { new QFilter("ysq_comm_token", "=", commToken) };
		try {
			// Load errors are logged at debug level and treated like a missing row, giving
			// ROBOTNONE.
			agentDb = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", YsqAgentConstant.selAllFileds(), filters);
		}catch(Exception e){
			log.debug(e.getMessage());
			agentDb = null;
		}

		if(null == agentDb){
			return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
		}

		// The status is set on both the cached object and the database row, so the two agree after
		// the save.
		agent.setDataStatus(RoborDataStatusEnums.OFFLINE.getCode());
		// 持久化
		agentDb.set("ysq_data_status", RoborDataStatusEnums.OFFLINE.getCode());
		SaveServiceHelper.update(agentDb);

		// 本地缓存修改
		robotCache.put(agent.getCommToken(), agent);

		return apiResult;
	}

}
