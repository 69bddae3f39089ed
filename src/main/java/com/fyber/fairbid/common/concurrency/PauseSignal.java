package com.fyber.fairbid.common.concurrency;

import com.fyber.fairbid.internal.Logger;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pause/resume switch that tells its listeners when it changes: {@link #b()} pauses, {@link #c()}
 * resumes. Repeated calls in the same direction are ignored.
 */
public class PauseSignal {

    public final String tag;

    /**
     * Listeners told about each real change.
     */
    public final Collection<a_2> d = new CopyOnWriteArrayList<>();

    private boolean paused;

    public PauseSignal(String tag) {
        this.tag = tag;
    }

    /**
     * Registers a listener; if already paused it is told so at once.
     */
    public void a(a_2 listener) {
        d.add(listener);
        if (isPaused()) {
            listener.a(this);
        }
    }

    /**
     * Pauses.
     */
    public void b() {
        synchronized (this) {
            if (paused) {
                return;
            }
            paused = true;
        }
        Logger.debug("PauseSignal - " + tag + " paused");
        for (a_2 listener : d) {
            listener.a(this);
        }
    }

    /**
     * Resumes.
     */
    public void c() {
        synchronized (this) {
            if (!paused) {
                return;
            }
            paused = false;
        }
        Logger.debug("PauseSignal - " + tag + " resumed");
        for (a_2 listener : d) {
            listener.b(this);
        }
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /**
     * Pause listener: a = paused, b = resumed.
     */
    public interface a_2 {
        void a(PauseSignal signal);

        void b(PauseSignal signal);
    }
}
