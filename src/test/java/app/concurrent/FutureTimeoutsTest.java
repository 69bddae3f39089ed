/*
 * Checks that withTimeout fails only the future it returns, with a TimeoutException cause, and
 * passes a timely value through, and that forward plus Callback hand listeners the value or the
 * original exception unwrapped.
 */
package app.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class FutureTimeoutsTest {

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    @After
    public void tearDown() {
        // Stops the scheduler's threads so pending timeouts do not outlive the test.
        scheduler.shutdownNow();
    }

    @Test
    public void timeoutFailsOnlyTheReturnedFutureWithTimeoutExceptionCause() throws Exception {
        SettableFuture<String> source = SettableFuture.create();
        // Nothing ever sets the source here, so the 50 ms timeout is what completes timed.
        SettableFuture<String> timed = FutureTimeouts.withTimeout(source, scheduler, 50, TimeUnit.MILLISECONDS);

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        timed.addListener((value, t) -> {
            failure.set(t);
            done.countDown();
        }, scheduler);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The listener receives the failure as an ExecutionException wrapping the
        // TimeoutException.
        assertTrue(failure.get() instanceof ExecutionException);
        assertTrue(failure.get().getCause() instanceof TimeoutException);
        // Only the returned future is failed; the source stays pending.
        assertFalse(source.isDone());
        // The late source result no longer changes the timed-out future.
        assertTrue(source.set("late"));
        // set returns false because timed is already done.
        assertFalse(timed.set("again"));
    }

    @Test
    public void forwardAndCallbackHandOverValueOrOriginalCause() throws Exception {
        SettableFuture<String> source = SettableFuture.create();
        // Ten seconds is far beyond the immediate set, so the value passes through before any
        // timeout.
        SettableFuture<String> timed = FutureTimeouts.withTimeout(source, scheduler, 10, TimeUnit.SECONDS);
        source.set("value");
        assertEquals("value", timed.get(5, TimeUnit.SECONDS));

        SettableFuture<String> failing = SettableFuture.create();
        SettableFuture<Object> forwarded = SettableFuture.create();
        // forward copies the outcome of failing into forwarded, running on the scheduler.
        FutureTimeouts.forward(failing, forwarded, scheduler);
        IllegalStateException original = new IllegalStateException("boom");
        failing.setException(original);

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> result = new AtomicReference<>("unset");
        AtomicReference<Exception> error = new AtomicReference<>();
        // Callback unwraps the failure, giving onComplete a null result and the original
        // exception.
        forwarded.addListener(new FutureTimeouts.Callback(forwarded) {
            @Override
            public void onComplete(Object r, Exception e) {
                result.set(r);
                error.set(e);
                done.countDown();
            }
        }, scheduler);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNull(result.get());
        // assertSame proves the very instance arrives, not a wrapper or a copy.
        assertSame(original, error.get());
    }
}
