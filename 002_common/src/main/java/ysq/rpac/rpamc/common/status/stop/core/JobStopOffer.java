package ysq.rpac.rpamc.common.status.stop.core;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;

/**
 * Jobs handed to a robot, kept for a later stop check: {extendAgentNo, jobNo} as JSON in a list.
 */
public class JobStopOffer {
    private static Log log = LogFactory.getLog(JobStopOffer.class);

    private static final JobStopOffer INSTANCE = new JobStopOffer();

    private JobStopOffer() {
    }

    public static JobStopOffer getInstance() {
        return INSTANCE;
    }

    /**
     * Queues the pair. A failure is only logged, so the heartbeat goes on.
     */
    public void addDatas(String extendAgentNo, String jobNo) {
        // The key names "extendAgentNo" and "jobNo" make up the stored JSON, so renaming them
        // changes the queued format. Building the object is not guarded; only the push is.
        JSONObject data = new JSONObject();
        data.put("extendAgentNo", extendAgentNo);
        data.put("jobNo", jobNo);
        try {
            RedisCache.getInstance().rightPush(RedisKeyItemsEnums.JOB_STOP_H.getKey(), data.toJSONString());
        }
        catch (Exception e) {
            log.error("待终止任务放入队列失败：" + jobNo, e);
        }
    }
}
