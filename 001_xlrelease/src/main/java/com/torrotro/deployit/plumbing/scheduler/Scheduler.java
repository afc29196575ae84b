package com.torrotro.deployit.plumbing.scheduler;

import com.torrotro.xlrelease.config.XlrConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * Runs scripts on a bounded pool: when every thread is busy, new work is refused with RejectedExecutionException, and
 * the engine queues the task instead. Delayed and repeated work is started from a timer.
 */
@Component
public class Scheduler {

    private final ThreadPoolExecutor pool;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public Scheduler(XlrConfig xlrConfig) {
        int threads = xlrConfig.executors_scheduler_maxThreadsCount();
        pool = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadPoolExecutor.AbortPolicy());
    }

    public <T> CompletableFuture<T> supplyAsync(FutureTaskAdapter<T> task) {
        return CompletableFuture.supplyAsync(task, pool);
    }

    public void submit(Runnable work) {
        pool.execute(work);
    }

    public void scheduleOnce(FutureTaskAdapter<?> task, long delay, TimeUnit unit) {
        timer.schedule(task::get, delay, unit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable work, long initialDelay, long delay, TimeUnit unit) {
        return timer.scheduleWithFixedDelay(work, initialDelay, delay, unit);
    }

    @PreDestroy
    public void shutdown() {
        timer.shutdownNow();
        pool.shutdownNow();
    }
}
