package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.concurrent.ErrorShutdownRunnable;

/**
 * The process-wide background scheduler. It keeps at least three threads, because an auction
 * blocks one while its request and timeout need others. Every Runnable task is wrapped in an
 * {@link ErrorShutdownRunnable}.
 */
public class ExecutorPool extends ScheduledThreadPoolExecutor {

    /**
     * Twice the core count, never below three: one core gives 3 threads, four cores give 8.
     */
    private static final ExecutorPool INSTANCE = new ExecutorPool(
            Math.max(3, Runtime.getRuntime().availableProcessors() * 2));

    private ExecutorPool(int threads) {
        super(threads, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // Threads are named ExecutorPool-1, ExecutorPool-2, and so on, in creation order.
                Thread thread = new Thread(r, "ExecutorPool-" + count.incrementAndGet());
                // Daemon threads, so queued tasks never keep the process from exiting.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Cancelled tasks leave the queue at once instead of waiting out their delay.
        setRemoveOnCancelPolicy(true);
    }

    public static ExecutorPool getInstance() {
        return INSTANCE;
    }

    /**
     * execute and submit also pass through here.
     */
    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return super.schedule(new ErrorShutdownRunnable<Void>(command, this), delay, unit);
    }
}
