/*
 * Merges several pause signals into one by listening to each child: any child pausing pauses the
 * composite, and it resumes once no tracked child remains paused.
 */
package app.concurrent;

import com.fyber.fairbid.common.concurrency.PauseSignal;

import java.util.Collection;
import java.util.HashSet;

public class CompositePauseSignal extends PauseSignal implements PauseSignal.Listener {

    public Collection<PauseSignal> childSignals;
    public Collection<PauseSignal> pausedSignals;

    public CompositePauseSignal(String tag, PauseSignal... signals) {
        super(tag);

        childSignals = new HashSet<>(signals.length);
        pausedSignals = new HashSet<>(signals.length);

        for (PauseSignal signal : signals) {
            childSignals.add(signal);
            signal.addListener(this);
        }
    }

    @Override
    public void onPause(PauseSignal signal) {
        pausedSignals.add(signal);
        pause();
    }

    @Override
    public void onResume(PauseSignal signal) {
        pausedSignals.remove(signal);
        // With children A and B both paused, resuming A leaves B in the set, so nothing resumes
        // yet.
        if (pausedSignals.isEmpty()) {
            resume();
        }
    }
}
