// Stand-in for the host platform: named thread pool (kd.bos.threads) over an ExecutorService.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {

    private final String name;
    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public void close() {
        executor.shutdown();
    }
}
