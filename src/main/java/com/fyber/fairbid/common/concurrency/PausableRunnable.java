package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.Executor;

/**
 * Runs {@link #a()} on the calling thread when its signal is not paused; otherwise runs it once on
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
    public abstract void a();

    @Override
    public void run() {
        if (!pauseSignal.isPaused()) {
            a();
            return;
        }
        PauseSignal.a_2 onResume = new PauseSignal.a_2() {
            private boolean ran;

            @Override
            public void a(PauseSignal signal) {
            }

            @Override
            public void b(PauseSignal signal) {
                synchronized (this) {
                    if (ran) {
                        return;
                    }
                    ran = true;
                }
                signal.d.remove(this);
                executor.execute(PausableRunnable.this::a);
            }
        };
        pauseSignal.a(onResume);
        // Covers a resume that happened between the check above and the registration.
        if (!pauseSignal.isPaused()) {
            onResume.b(pauseSignal);
        }
    }
}
