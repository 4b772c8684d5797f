package ysq.rpac.rpamc.common.status.redo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;
import ysq.rpac.rpamc.common.model.RpaJobVO;

/**
 * Failed jobs waiting to be run again: a snapshot of each (RpaJobVO as JSON) in a list.
 */
public class JobRedoOffer {
    private static Log log = LogFactory.getLog(JobRedoOffer.class);

    private static final JobRedoOffer INSTANCE = new JobRedoOffer();

    private JobRedoOffer() {
    }

    public static JobRedoOffer getInstance() {
        return INSTANCE;
    }

    /**
     * Queues a snapshot of the job. A failure is only logged.
     */
    public void addDatas(DynamicObject rpaJob) {
        // A null job is ignored.
        if (null == rpaJob) {
            return;
        }
        // The conversion runs outside the try, so an error in it reaches the caller. Only the push
        // is guarded.
        RpaJobVO job = new RpaJobVO().fromDynamicObject(rpaJob);
        try {
            RedisCache.getInstance().rightPush(RedisKeyItemsEnums.JOB_REDO_H.getKey(), RedisCache.toJson(job));
        }
        catch (Exception e) {
            log.error("失败任务放入重试队列失败：" + job.getJobNo(), e);
        }
    }
}
