package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.Executor;

/**
 * Runs {@link #runTask()} on the calling thread when its signal is not paused; otherwise runs it once on
 * the executor when the signal resumes.
 */
public abstract class PausableRunnable implements Runnable {

    public final PauseSignal pauseSignal;
    public final Executor executor;

    public PausableRunnable(PauseSignal pauseSignal, Executor executor) {
        this.pauseSignal = pauseSignal;
        this.executor = executor;
    }

    /**
     * The work.
     */
    public abstract void runTask();

    @Override
    public void run() {
        // When not paused, the task runs right away on the caller's thread, not on the executor.
        if (!pauseSignal.isPaused()) {
            runTask();
            return;
        }
        // Both the signal's resume loop and the re-check below can call onResume; the flag lets
        // only the first call run the task.
        PauseSignal.Listener onResume = new PauseSignal.Listener() {
            private boolean ran;

            @Override
            public void onPause(PauseSignal signal) {
            }

            @Override
            public void onResume(PauseSignal signal) {
                synchronized (this) {
                    if (ran) {
                        return;
                    }
                    ran = true;
                }
                // Drops itself so the signal does not keep it after its one run.
                signal.listeners.remove(this);
                executor.execute(PausableRunnable.this::runTask);
            }
        };
        // If the signal is still paused, addListener calls onPause at once, which does nothing
        // here.
        pauseSignal.addListener(onResume);
        // Covers a resume that happened between the check above and the registration.
        if (!pauseSignal.isPaused()) {
            onResume.onResume(pauseSignal);
        }
    }
}
