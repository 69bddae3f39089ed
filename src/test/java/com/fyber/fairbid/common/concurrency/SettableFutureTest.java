/*
 * Checks SettableFuture's completion rules. Listeners receive the value, or an ExecutionException
 * whose cause is the exception that was set, whether they were added before or after completion.
 * Only the first set or setException takes effect, and each call's boolean result reports this.
 * DIRECT runs listeners on the calling thread, so their effects are visible as soon as the call
 * returns.
 */
package com.fyber.fairbid.common.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class SettableFutureTest {

    private static final Executor DIRECT = Runnable::run;

    @Test
    public void failureReachesListenersAsExecutionExceptionWithOriginalCause() {
        SettableFuture<String> future = SettableFuture.create();
        List<Throwable> early = new ArrayList<>();
        future.addListener((value, t) -> early.add(t), DIRECT);

        IllegalStateException original = new IllegalStateException("boom");
        // Returns true because this is the first completion.
        assertTrue(future.setException(original));

        // Listeners added after completion run at once, with the same contract.
        List<Throwable> late = new ArrayList<>();
        // The future is already done, so with DIRECT this listener runs before addListener
        // returns.
        future.addListener((value, t) -> late.add(t), DIRECT);

        for (Throwable t : new Throwable[]{early.get(0), late.get(0)}) {
            assertTrue(t instanceof ExecutionException);
            assertSame(original, t.getCause());
        }
        assertTrue(future.state.isDone());
        assertTrue(future.isDone());
    }

    @Test
    public void onlyTheFirstCompletionCounts() throws Exception {
        SettableFuture<String> future = SettableFuture.create();
        List<String> values = new ArrayList<>();
        // A plain Runnable registered directly on listeners. It runs alongside the value listener,
        // which gives the two entries counted below.
        future.listeners.add(() -> values.add("runnable"), DIRECT);
        future.addListener((value, t) -> {
            values.add(value);
            assertNull(t);
        }, DIRECT);

        assertTrue(future.set("first"));
        // Later completions return false and leave the value as "first".
        assertFalse(future.set("second"));
        assertFalse(future.setException(new Exception("late")));

        assertEquals("first", future.get());
        // The two entries are "runnable" and "first", and their order is not checked.
        assertEquals(2, values.size());
        assertTrue(values.contains("first"));
    }
}
