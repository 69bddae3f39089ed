package com.fyber.fairbid.common.concurrency;

import com.fyber.fairbid.internal.Logger;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pause/resume switch that tells its listeners when it changes: {@link #pause()} pauses,
 * {@link #resume()} resumes. Repeated calls in the same direction are ignored.
 */
public class PauseSignal {

    public final String tag;

    /**
     * Listeners told about each real change.
     */
    public final Collection<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Guarded by this; other code reads it only through isPaused.
     */
    private boolean paused;

    public PauseSignal(String tag) {
        this.tag = tag;
    }

    /**
     * Registers a listener; if already paused it is told so at once.
     */
    public void addListener(Listener listener) {
        // Added before the check, so a pause landing in between can reach this listener twice.
        listeners.add(listener);
        if (isPaused()) {
            listener.onPause(this);
        }
    }

    public void pause() {
        // Only the flag change is locked. Listeners run outside the lock, so they may call back
        // into this signal.
        synchronized (this) {
            if (paused) {
                return;
            }
            paused = true;
        }
        Logger.debug("PauseSignal - " + tag + " paused");
        // Iterates over a snapshot, so listeners added or removed during the loop, as
        // PausableRunnable does, do not disturb it.
        for (Listener listener : listeners) {
            listener.onPause(this);
        }
    }

    public void resume() {
        synchronized (this) {
            if (!paused) {
                return;
            }
            paused = false;
        }
        Logger.debug("PauseSignal - " + tag + " resumed");
        for (Listener listener : listeners) {
            listener.onResume(this);
        }
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /**
     * Pause listener.
     */
    public interface Listener {
        void onPause(PauseSignal signal);

        void onResume(PauseSignal signal);
    }
}
