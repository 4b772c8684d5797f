package ysq.rpac.rpamc.common.cache;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;

/**
 * Robots by commtoken, shared by all nodes through Redis. Each put starts the token's expiry
 * (one day) again. A failed put is only logged (readers fall back to the database).
 */
public class RobotCache {
    private static Log log = LogFactory.getLog(RobotCache.class);

    private static final RobotCache INSTANCE = new RobotCache();

    private final RedisCache redisCache = RedisCache.getInstance();

    private RobotCache() {
    }

    public static RobotCache getInstance() {
        return INSTANCE;
    }

    /**
     * The cached robot, or null when the token is unknown or expired.
     */
    public CdaAgentVO get(String commToken) {
        if (StringUtils.isBlank(commToken)) {
            return null;
        }
        // An unknown or expired token makes get() return null, which fromJson turns into null.
        return RedisCache.fromJson(redisCache.get(key(commToken)), CdaAgentVO.class);
    }

    public void put(String commToken, CdaAgentVO agent) {
        // A blank token or a null agent is ignored without a log line.
        if (StringUtils.isBlank(commToken) || null == agent) {
            return;
        }
        try {
            // setex puts the whole expiry back each time, so a robot stays cached one day after
            // its last put.
            redisCache.set(key(commToken), RedisCache.toJson(agent), AgentServiceHelper.EXPIRE_ONE_DAY);
        }
        catch (Exception e) {
            log.warn("机器人缓存写入失败：" + agent.getExtendAgentNo(), e);
        }
    }

    public void remove(String commToken) {
        if (StringUtils.isBlank(commToken)) {
            return;
        }
        // A failure is not swallowed here: the old token must not stay usable.
        redisCache.remove(key(commToken));
    }

    private String key(String commToken) {
        // RedisCache puts the account prefix in front, so the same token under two accounts gives
        // two entries.
        return RedisKeyItemsEnums.ROBOT_TOKEN_HEAD.getKey() + commToken;
    }
}
