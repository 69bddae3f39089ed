package app.util;

import com.fyber.fairbid.internal.Logger;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task and, each time it throws, runs it again after a delay that grows by the backoff
 * factor (Backoff(2.0, 4, SECONDS) gives 4, 8, 16 s ...). {@link #reset()} cancels the pending
 * try, returns to the initial delay and pauses the retries until {@link #resume()}.
 */
public class RetryTask {

    public final Runnable task;
    public final Backoff backoff;
    public final ScheduledExecutorService executor;

    private long delay;
    private boolean paused;
    private ScheduledFuture<?> pending;

    public RetryTask(Runnable task, Backoff backoff, ScheduledExecutorService executor) {
        this.task = task;
        this.backoff = backoff;
        this.executor = executor;
        // The first retry waits initialDelay.
        this.delay = backoff.initialDelay;
    }

    /**
     * Runs the task now, on the executor.
     */
    public void start() {
        // paused is not checked here but in attempt, so a start after reset does nothing until
        // resume.
        executor.execute(this::attempt);
    }

    /**
     * Books the next try after the current delay, then grows the delay. Does nothing while paused.
     */
    public synchronized void schedule() {
        if (paused) {
            return;
        }
        if (pending != null) {
            // Only one try is pending at a time; a new schedule replaces the old one.
            pending.cancel(false);
        }
        Logger.debug("RetryTask - next try in " + delay + " " + backoff.unit);
        pending = executor.schedule(new Runnable() {
            @Override
            public void run() {
                attempt();
            }
        }, delay, backoff.unit);
        // Grown after booking, so the booked try uses the old delay. The cast truncates: factor
        // 1.5 from 3 gives 3, 4, 6.
        delay = (long) (delay * backoff.factor);
    }

    /**
     * Cancels the pending try, goes back to the initial delay and pauses.
     */
    public synchronized void reset() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
        delay = backoff.initialDelay;
        paused = true;
    }

    /**
     * Leaves the paused state; the caller books the next try with {@link #schedule()}.
     */
    public synchronized void resume() {
        paused = false;
    }

    private void attempt() {
        synchronized (this) {
            // A try that fires after reset does nothing.
            if (paused) {
                return;
            }
        }
        try {
            // The task runs outside the lock, so it can call reset or schedule itself.
            task.run();
        } catch (RuntimeException e) {
            // Only runtime exceptions lead to a retry. An Error escapes and books no further try,
            // and a task that returns normally ends the retries.
            Logger.debug("RetryTask - attempt failed: " + e);
            schedule();
        }
    }

    /**
     * Delay growth: the first retry waits initialDelay, each later one factor times longer.
     */
    public static class Backoff {
        public final double factor;
        public final long initialDelay;
        public final TimeUnit unit;

        public Backoff(double factor, long initialDelay, TimeUnit unit) {
            this.factor = factor;
            this.initialDelay = initialDelay;
            this.unit = unit;
        }
    }
}
