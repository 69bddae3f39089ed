/*
 * Checks that a composite signal is paused while any child is paused and tells listeners only when
 * its own state flips, and that a pausable runnable runs at once when unpaused but is held while
 * paused and runs once on resume.
 */
package app.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompositePauseSignalTest {

    @Test
    public void compositeIsPausedWhileAnyChildIsAndNotifiesOnlyOnChange() {
        PauseSignal app = new PauseSignal("app");
        PauseSignal visibility = new PauseSignal("visibility");
        app.pause();
        // A composite built while a child is paused starts paused.
        CompositePauseSignal composite = new CompositePauseSignal("composite", app, visibility);
        assertTrue(composite.isPaused());

        List<String> changes = new ArrayList<>();
        composite.listeners.add(new PauseSignal.Listener() {
            @Override
            public void onPause(PauseSignal signal) {
                changes.add("paused");
            }

            @Override
            public void onResume(PauseSignal signal) {
                changes.add("resumed");
            }
        });

        // The composite is already paused, so pausing visibility, even twice, notifies nothing.
        visibility.pause();
        visibility.pause();
        // Visibility is still paused, so the composite stays paused.
        app.resume();
        assertTrue(composite.isPaused());
        // The last paused child resumes: the composite's single change, recorded as resumed.
        visibility.resume();
        assertFalse(composite.isPaused());
        // Resuming a child that is not paused changes nothing and adds no event.
        visibility.resume();

        assertEquals(List.of("resumed"), changes);
    }

    @Test
    public void pausableRunnableRunsInlineOrOnceAfterResume() {
        PauseSignal signal = new PauseSignal("signal");
        List<String> runs = new ArrayList<>();
        // Runnable::run as executor runs the task on the calling thread, so counts can be checked
        // right away.
        PausableRunnable runnable = new PausableRunnable(signal, Runnable::run) {
            @Override
            public void runTask() {
                runs.add(Thread.currentThread().getName());
            }
        };

        runnable.run();
        assertEquals(1, runs.size());

        signal.pause();
        runnable.run();
        assertEquals(1, runs.size());
        signal.resume();
        // The held run happened on the first resume; this second cycle has nothing pending, so the
        // count stays at two.
        signal.pause();
        signal.resume();
        assertEquals(2, runs.size());
    }
}
