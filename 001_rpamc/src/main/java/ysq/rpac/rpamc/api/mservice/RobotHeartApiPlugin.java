/*
 * Handles robot heartbeats. The commtoken header is resolved to an agent, and the reported status
 * must be the FREE or RUNNING code. AgentServiceHelper.robotsHeartNew then runs under a
 * distributed lock keyed by account id and the agent's extended number, so heartbeats for the same
 * agent are not processed at the same time. A heartbeat that does not get the lock is answered
 * with action "nothing".
 */
package ysq.rpac.rpamc.api.mservice;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.ApiParamsEnums;
import ysq.rpac.rpamc.common.enums.RedisLockKeysEnums;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.model.rpai.BaseRapiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;

public class RobotHeartApiPlugin implements IBillWebApiPlugin {
	private static Log log = LogFactory.getLog(RobotHeartApiPlugin.class);

	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public ApiResult doCustomService(WebApiContext ctx) {

		Object commtoken = ctx.getRequestHeaders().get("commtoken");
		Map<String, Object> param = ctx.getData();

		if (ObjectUtils.isEmpty(commtoken)) {
			return ISearchApiResultVO.fail("commtoken is none!", 1);
		}
		// 校验agent信息
		CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
		if (null == agent) {
			return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
		}

		// 只接受空闲或运行中状态
		String dataStatus = MapUtils.getString(param, ApiParamsEnums.DATA_STATUS.getParamKey());
		String jobNo = MapUtils.getString(param, ApiParamsEnums.JOB_NO.getParamKey());
		// A blank status (null, empty or whitespace) fails with its own message, separate from an
		// unrecognised status.
		if (StringUtils.isBlank(dataStatus)) {
			return ISearchApiResultVO.fail(BaseVO.RPA_STATUS_NULL, 1);
		}
		if (!(RoborDataStatusEnums.FREE.getCode().equals(dataStatus)
				|| RoborDataStatusEnums.RUNNING.getCode().equals(dataStatus))) {
			return ISearchApiResultVO.fail(BaseVO.RPA_STATUS_ERROR, 1);
		}

		// 同步锁
		DLock lock = DLock.create(RedisLockKeysEnums.KEY_HEAD.getKey() + RequestContext.get().getAccountId()
				+ RedisLockKeysEnums.KEY_SPLIT_LOCK.getKey() + RedisLockKeysEnums.ROBOT_HEART_HEAD.getKey()
				+ agent.getExtendAgentNo());

		BaseRapiResultVO result = null;

		try {
			// When tryLock returns false, the heartbeat is answered with action "nothing" and
			// robotsHeartNew is not called.
			if (lock.tryLock()) {
				// 核心逻辑
				result = AgentServiceHelper.robotsHeartNew(agent, dataStatus, jobNo);
			} else {
				result = new BaseRapiResultVO();
				result.setAction("nothing");
				log.debug("心跳获取锁失败，返回空" + agent.getExtendAgentNo());
			}

		} catch (Exception e) {
			// If robotsHeartNew throws, the error is logged, result stays null, and the reply
			// below still has code 0.
			log.error("心跳失败：" + e.getMessage());
		} finally {
			// unlock and close run in finally on every path, including when tryLock returned
			// false.
			lock.unlock();
			lock.close();
		}

		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		apiResult.setResult(result);
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);
		return apiResult;
	}

}
