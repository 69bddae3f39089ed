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
        app.b();
        // A composite built while a child is paused starts paused.
        CompositePauseSignal composite = new CompositePauseSignal("composite", app, visibility);
        assertTrue(composite.isPaused());

        List<String> changes = new ArrayList<>();
        composite.d.add(new PauseSignal.a_2() {
            @Override
            public void a(PauseSignal signal) {
                changes.add("paused");
            }

            @Override
            public void b(PauseSignal signal) {
                changes.add("resumed");
            }
        });

        visibility.b();
        visibility.b();
        app.c();
        assertTrue(composite.isPaused());
        visibility.c();
        assertFalse(composite.isPaused());
        visibility.c();

        assertEquals(List.of("resumed"), changes);
    }

    @Test
    public void pausableRunnableRunsInlineOrOnceAfterResume() {
        PauseSignal signal = new PauseSignal("signal");
        List<String> runs = new ArrayList<>();
        PausableRunnable runnable = new PausableRunnable(signal, Runnable::run) {
            @Override
            public void a() {
                runs.add(Thread.currentThread().getName());
            }
        };

        runnable.run();
        assertEquals(1, runs.size());

        signal.b();
        runnable.run();
        assertEquals(1, runs.size());
        signal.c();
        signal.b();
        signal.c();
        assertEquals(2, runs.size());
    }
}
