/*
 * Drains the robot status changes queued in Redis under ROBOT_STATUS_MODIFY_H, writing each
 * change's data status and last heart time to its ysq_rpa_agent record and refreshing RobotCache
 * with the saved record. The task takes a per-account distributed lock through AbstractRpaTask, so
 * only one run per account drains the queue at a time, and the lock is released after realDoThread
 * ends. Each change carries its own failure counter across runs, because a failed change is
 * serialized back onto the queue with the raised count.
 */
package ysq.rpac.rpamc.common.task;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;
import ysq.rpac.rpamc.common.enums.RedisLockKeysEnums;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.status.agent.model.AgentChangeBean;

/**
 * Writes the queued robot status changes (AgentChangeOffer) to ysq_rpa_agent, in order. A change
 * that fails is queued again for a later run, up to MAX_FAILED_TIMES attempts.
 */
public class AgentChangeTask extends AbstractRpaTask {
    private static final int MAX_FAILED_TIMES = 10;

    private RedisCache redisCache = RedisCache.getInstance();
    private RobotCache robotCache = RobotCache.getInstance();

    @Override
    protected boolean needLock() {
        return true;
    }

    @Override
    protected String getLockKey() {
        return RedisLockKeysEnums.KEY_HEAD.getKey() + RequestContext.get().getAccountId() + "/" + RedisLockKeysEnums.AGENT_CHANGE.getKey();
    }

    @Override
    protected boolean hasLock() {
        return tryLock();
    }

    @Override
    protected void realDoThread() {
        // Only the changes queued before this run are taken, so one queued again here is not
        // read again in the same run.
        long count = redisCache.size(RedisKeyItemsEnums.ROBOT_STATUS_MODIFY_H.getKey());
        for (long i = 0; i < count; i++) {
            AgentChangeBean cacheBean = redisCache.pop(RedisKeyItemsEnums.ROBOT_STATUS_MODIFY_H.getKey(), AgentChangeBean.class);
            // Stops early when the queue runs out before the counted number of pops.
            if (null == cacheBean) {
                break;
            }
            changeStatus(cacheBean);
        }
    }

    private void changeStatus(AgentChangeBean cacheBean) {
        Long agentId = cacheBean.getAgentId();
        Date lastHeartTime = cacheBean.getLastHeartTime();
        String dataStatus = cacheBean.getDataStatus();
        // The counter is raised before the attempt. A change popped with 9 becomes 10, is still
        // tried, and on failure is queued again with 10. Popped again, it becomes 11, exceeds
        // MAX_FAILED_TIMES, and is dropped without being tried or queued again.
        cacheBean.addFailedTimes();
        int failedTimes = cacheBean.getFailedTimes();
        boolean succeeded = false;
        try {
            if (failedTimes <= MAX_FAILED_TIMES) {
                DynamicObject agentObj = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", YsqAgentConstant.selAllFileds(),
                        new QFilter[]{new QFilter("id", "=", agentId)});
                if (null == agentObj) {
                    // The robot no longer exists: nothing to write.
                    log.info("机器人{}不存在，状态变更不再处理。", agentId);
                    succeeded = true;
                }
                else {
                    agentObj.set("ysq_data_status", dataStatus);
                    agentObj.set("ysq_last_heart_time", lastHeartTime);
                    SaveServiceHelper.save(new DynamicObject[] {agentObj});
                    // The cache is keyed by the robot's comm token and refreshed only after the
                    // save. If the refresh throws, the change is queued again and the same values
                    // are saved once more.
                    robotCache.put(agentObj.getString("ysq_comm_token"), new CdaAgentVO().fromDynamicObject(agentObj));
                    succeeded = true;
                }
            }
        }
        catch (Exception e) {
            log.warn("机器人" + agentId + "状态变更失败，放回队列", e);
        }
        finally {
            if (failedTimes <= MAX_FAILED_TIMES && !succeeded) {
                // The bean is pushed with its raised counter to the queue's tail, behind the
                // changes not yet read in this run.
                redisCache.rightPush(RedisKeyItemsEnums.ROBOT_STATUS_MODIFY_H.getKey(), SerializationUtils.toJsonString(cacheBean));
            }
        }
    }
}
