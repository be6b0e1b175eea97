// Stand-in for the host platform's thread pool: daemon threads that run each task under a request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    /** Runs the task under a copy of the given context. */
    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        RequestContext copy = context == null ? null : context.copy();
        return executor.submit(() -> {
            RequestContext.set(copy);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
            }
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }
}
