package ysq.rpac.rpamc.common.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * A task that runs on the caller's thread, as a scheduled task or called directly through
 * doTask(). When it needs a lock, a run that cannot get it at once is skipped.
 */
public abstract class AbstractRpaTask extends AbstractTask {

    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * Set by tryLock and released in doTask's finally. Because it is a field, one instance must
     * not run doTask on two threads at once.
     */
    private DLock lock;

    protected abstract boolean needLock();

    protected abstract String getLockKey();

    protected abstract boolean hasLock();

    protected abstract void realDoThread();

    /**
     * Takes the lock of getLockKey() without waiting; true when it was taken.
     */
    protected boolean tryLock() {
        // A new lock object is made on every call. doTask's finally closes it and clears the
        // field.
        lock = DLock.create(getLockKey());
        return lock.tryLock();
    }

    /**
     * Runs the task now. Errors are logged, not thrown.
     */
    public void doTask() {
        try {
            if (!needLock()) {
                realDoThread();
            }
            else if (hasLock()) {
                realDoThread();
            }
            else {
                log.info("{}未获取到锁，本次不执行。", this.getClass().getSimpleName());
            }
        }
        catch (Exception e) {
            log.error(this.getClass().getSimpleName() + "执行失败", e);
        }
        finally {
            // This runs whether realDoThread succeeded or failed. The field is cleared so the next
            // run starts with a new lock.
            if (null != lock) {
                lock.unlock();
                lock.close();
                lock = null;
            }
        }
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        doTask();
    }
}
