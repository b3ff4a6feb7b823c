package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Stand-in for the platform's thread pool.
 */
public class ThreadPool {

    private final ExecutorService executorService;

    ThreadPool(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public void execute(Runnable runnable) {
        executorService.execute(runnable);
    }

    public <T> Future<T> submit(Callable<T> callable) {
        return executorService.submit(callable);
    }
}
