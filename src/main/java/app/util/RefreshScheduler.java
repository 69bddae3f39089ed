package app.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the banner refresh once after the interval; {@link #reset()} restarts the interval and
 * {@link #cancel()} stops it for good. The timeout task is held for the refresh task's owner,
 * which schedules it.
 */
public class RefreshScheduler {

    public final Runnable refreshTask;
    public final Runnable timeoutTask;
    public final ScheduledExecutorService executor;

    private long interval;
    private TimeUnit unit;
    private ScheduledFuture<?> pending;
    private boolean cancelled;

    public RefreshScheduler(Runnable refreshTask, Runnable timeoutTask, ScheduledExecutorService executor) {
        this.refreshTask = refreshTask;
        this.timeoutTask = timeoutTask;
        this.executor = executor;
    }

    /**
     * Remembers the interval and runs the refresh once after it.
     */
    public synchronized void schedule(long interval, TimeUnit unit) {
        this.interval = interval;
        this.unit = unit;
        reset();
    }

    /**
     * Cancels the pending refresh and books it again after the remembered interval.
     */
    public synchronized void reset() {
        // Nothing is booked before the first schedule call, while unit is null, and nothing is
        // ever booked after cancel.
        if (cancelled || unit == null) {
            return;
        }
        if (pending != null) {
            // cancel(false) lets a refresh that is already running finish.
            pending.cancel(false);
        }
        pending = executor.schedule(new Runnable() {
            @Override
            public void run() {
                // Checked again under the lock because cancel can come after the task is booked
                // but before it starts. refreshTask itself runs outside the lock.
                synchronized (RefreshScheduler.this) {
                    if (cancelled) {
                        return;
                    }
                }
                refreshTask.run();
            }
        }, interval, unit);
    }

    /**
     * Cancels the pending refresh; nothing runs after this.
     */
    public synchronized void cancel() {
        // Cancelled is never cleared; a scheduler cannot be restarted after cancel.
        cancelled = true;
        if (pending != null) {
            pending.cancel(false);
        }
    }
}
