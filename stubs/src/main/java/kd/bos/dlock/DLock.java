// Stand-in for the host platform: distributed lock (kd.bos.dlock), kept in this JVM as one ReentrantLock per key.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String key;
    private final ReentrantLock lock;
    private int holds;

    private DLock(String key) {
        this.key = key;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        if (key == null) {
            throw new IllegalArgumentException("lock key is null");
        }
        return new DLock(key);
    }

    public String getKey() {
        return key;
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public boolean tryLock() {
        if (lock.tryLock()) {
            holds++;
            return true;
        }
        return false;
    }

    /** Releases one hold taken through this object; does nothing when it holds none. */
    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }

    /** Releases every hold still taken through this object. */
    @Override
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }
}
