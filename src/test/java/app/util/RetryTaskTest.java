/*
 * Checks that a failing task is retried after delays that double from a configured start, and that
 * reset goes back to the first delay and books nothing until resume. The recording executor keeps
 * every task and delay it is given and never lets the pool run them. The test therefore runs each
 * attempt by hand and reads back the recorded delays.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RetryTaskTest {

    /**
     * Records the delays asked for and keeps the tasks, which the test runs itself.
     */
    static class RecordingExecutor extends ScheduledThreadPoolExecutor {
        final List<Long> delays = new ArrayList<>();
        final List<Runnable> tasks = new ArrayList<>();

        RecordingExecutor() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            // Delays are kept in whole seconds, and toSeconds truncates, so a delay under one
            // second would be recorded as 0.
            delays.add(unit.toSeconds(delay));
            tasks.add(command);
            // The returned future is real but belongs to an empty task a day away, so the recorded
            // command never runs on the pool's thread, and shutdownNow at the end discards it.
            return super.schedule(() -> { }, 1, TimeUnit.DAYS);
        }

        Runnable last() {
            // Throws IndexOutOfBoundsException if nothing has been scheduled yet, so start must
            // come first.
            return tasks.get(tasks.size() - 1);
        }
    }

    @Test
    public void failedRunsAreRetriedAfterGrowingDelaysAndResetStartsOver() {
        RecordingExecutor executor = new RecordingExecutor();
        // A one-element array, so the task lambda can change the count.
        int[] runs = {0};
        RetryTask retryTask = new RetryTask(() -> {
            runs[0]++;
            if (runs[0] <= 3) {
                throw new IllegalStateException("attempt " + runs[0] + " failed");
            }
        }, new RetryTask.Backoff(2.0, 4L, TimeUnit.SECONDS), executor);

        retryTask.start();
        // start booked a 0 s run. Runs 1 to 3 throw and book 4, 8 and 16 s (4 · 2^(n−1)). Run 4
        // succeeds and books nothing, which leaves exactly four delays.
        executor.last().run();
        executor.last().run();
        executor.last().run();
        executor.last().run();
        assertEquals(4, runs[0]);
        assertEquals(List.of(0L, 4L, 8L, 16L), executor.delays);

        // reset pauses and drops back to the first delay; nothing is booked until resume.
        retryTask.reset();
        retryTask.schedule();
        // While paused, schedule adds no delay.
        assertEquals(4, executor.delays.size());
        retryTask.resume();
        retryTask.schedule();
        // The fifth booking is back at the first delay, 4 s, not the 32 s that would follow 16.
        assertEquals(Long.valueOf(4L), executor.delays.get(4));
        executor.shutdownNow();
    }
}
