// Stand-in for the host platform: thread pool factory (kd.bos.threads).
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger seq = new AtomicInteger();
        return new ThreadPool(name, Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
    }
}
