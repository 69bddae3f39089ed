/*
 * One-shot future whose outcome is set by a subclass through complete. State holds the value or
 * failure under its own monitor and wakes threads blocked in get. Listeners queues runnables with
 * their executors until completion. On the first completion, complete stores the outcome and then
 * drains the queue, running each listener outside any lock. Later completions, including cancel,
 * return false and change nothing. A listener added after completion runs at once, and an
 * executor's rejection is logged rather than thrown.
 */
package com.fyber.fairbid.common.concurrency;

import com.fyber.fairbid.internal.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.concurrent.ListenableFuture;

/**
 * Future completed once by its subclass, with listeners that run on their executors when it
 * completes, or at once when added afterwards. The state is {@link #state} and the listeners
 * are {@link #listeners}.
 */
public abstract class AbstractFuture<V> implements ListenableFuture<V> {

    public final State state = new State();

    public final Listeners listeners = new Listeners();

    /**
     * Completes the future with a value or a failure; only the first call counts.
     */
    protected boolean complete(V value, Throwable failure) {
        if (!state.complete(value, failure)) {
            return false;
        }
        // This runs only after State is marked done, so a listener that calls get never blocks.
        listeners.runAll();
        return true;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        listeners.add(listener, executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling is just a completion with a CancellationException, so it returns false once
        // the future is complete. mayInterruptIfRunning is ignored.
        return complete(null, new CancellationException("Future was cancelled"));
    }

    @Override
    public boolean isCancelled() {
        return state.failure() instanceof CancellationException;
    }

    @Override
    public boolean isDone() {
        return state.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        state.await(-1L);
        return state.result();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A negative timeout is clamped to 0, which means check once. Without the clamp it would
        // reach await as the negative wait-forever case.
        if (!state.await(Math.max(0L, unit.toNanos(timeout)))) {
            throw new TimeoutException("Timed out waiting for the future");
        }
        return state.result();
    }

    /**
     * Completion state: value or failure, guarded by its own monitor.
     */
    public final class State {
        private boolean done;
        private V value;
        private Throwable failure;

        public synchronized boolean isDone() {
            return done;
        }

        synchronized Throwable failure() {
            return failure;
        }

        synchronized boolean complete(V value, Throwable failure) {
            if (done) {
                return false;
            }
            this.value = value;
            this.failure = failure;
            done = true;
            notifyAll();
            return true;
        }

        /**
         * Waits until done, forever when nanos is negative; returns whether it is done.
         */
        synchronized boolean await(long nanos) throws InterruptedException {
            // When nanos is negative the deadline is never used, because that branch waits without
            // a limit. The loop re-checks done after each wakeup, since a wait can return early.
            long deadline = System.nanoTime() + nanos;
            while (!done) {
                long left = deadline - System.nanoTime();
                if (nanos < 0) {
                    wait();
                } else if (left > 0) {
                    TimeUnit.NANOSECONDS.timedWait(this, left);
                } else {
                    return false;
                }
            }
            return true;
        }

        synchronized V result() throws ExecutionException {
            // Cancellation is rethrown as it is; any other failure is wrapped in an
            // ExecutionException.
            if (failure instanceof CancellationException) {
                throw (CancellationException) failure;
            }
            if (failure != null) {
                throw new ExecutionException(failure);
            }
            return value;
        }
    }

    /**
     * Listeners waiting for completion; once the future is done new ones run at once.
     */
    public final class Listeners {
        private List<Runnable> pending = new ArrayList<>();
        private List<Executor> executors = new ArrayList<>();

        public void add(Runnable listener, Executor executor) {
            synchronized (this) {
                // runAll sets pending to null. Checking and adding under the same lock means a
                // listener is either queued before the drain or run directly, never lost and never
                // run twice.
                if (pending != null) {
                    pending.add(listener);
                    executors.add(executor);
                    return;
                }
            }
            execute(listener, executor);
        }

        void runAll() {
            List<Runnable> listeners;
            List<Executor> listenerExecutors;
            synchronized (this) {
                listeners = pending;
                listenerExecutors = executors;
                // Nulling both lists sends every later add down the direct path. This runs once,
                // because State.complete returns true only for the first completion.
                pending = null;
                executors = null;
            }
            for (int i = 0; i < listeners.size(); i++) {
                execute(listeners.get(i), listenerExecutors.get(i));
            }
        }

        private void execute(Runnable listener, Executor executor) {
            try {
                executor.execute(listener);
            } catch (RejectedExecutionException e) {
                Logger.error("AbstractFuture - listener rejected by its executor", e);
            }
        }
    }
}
