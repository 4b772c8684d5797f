/*
 * Turns a robot status change into an AgentChangeBean, serializes it to JSON and appends it to the
 * tail of one Redis list, through a single instance created when the class loads.
 */
package ysq.rpac.rpamc.common.status.agent;

import java.util.Date;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;
import ysq.rpac.rpamc.common.status.agent.model.AgentChangeBean;

/**
 * Queues robot status changes; AgentChangeTask writes them to ysq_rpa_agent.
 */
public class AgentChangeOffer {
    private static Log log = LogFactory.getLog(AgentChangeOffer.class);

    private static final AgentChangeOffer INSTANCE = new AgentChangeOffer();

    private AgentChangeOffer() {
    }

    public static AgentChangeOffer getInstance() {
        return INSTANCE;
    }

    /**
     * Queues the change. A failure is only logged, so the heartbeat goes on.
     */
    public void addDatas(Long agentFid, Date lastHeartTime, String dataStatus) {
        // A null agent id is dropped before any bean is built, so every queued entry has an id.
        if (null == agentFid) {
            return;
        }
        // failedTimes starts at 0 and travels in the JSON, so the count raised by addFailedTimes
        // survives each round trip through the list.
        AgentChangeBean bean = new AgentChangeBean(agentFid, lastHeartTime, dataStatus);
        try {
            RedisCache.getInstance().rightPush(RedisKeyItemsEnums.ROBOT_STATUS_MODIFY_H.getKey(), SerializationUtils.toJsonString(bean));
        }
        catch (Exception e) {
            log.error("机器人状态变更放入队列失败：" + agentFid, e);
        }
    }
}
