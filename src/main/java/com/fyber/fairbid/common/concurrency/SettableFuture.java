package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Future completed by hand with {@link #set} or {@link #setException}; the first completion wins.
 */
public final class SettableFuture<V> extends AbstractFuture<V> {

    /**
     * Instances come only from create().
     */
    private SettableFuture() {
    }

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    /**
     * Returns false if the future was already complete.
     */
    public boolean set(V value) {
        return complete(value, null);
    }

    /**
     * Returns false if the future was already complete. Listeners get an ExecutionException whose
     * cause is the given throwable.
     */
    public boolean setException(Throwable throwable) {
        return complete(null, throwable);
    }

    /**
     * Runs the listener on the executor with the value, or with null and the failure.
     */
    public void addListener(final Listener<? super V> listener, Executor executor) {
        this.listeners.add(new Runnable() {
            @Override
            public void run() {
                V value;
                try {
                    value = get();
                } catch (ExecutionException | CancellationException | InterruptedException e) {
                    // Failures arrive as thrown: ExecutionException after setException,
                    // CancellationException after a cancel, InterruptedException if interrupted.
                    listener.onComplete(null, e);
                    return;
                }
                // A successful null arrives as (null, null); tell success from failure by t, not
                // by value.
                listener.onComplete(value, null);
            }
        }, executor);
    }

    /**
     * Completion callback: (value, null) on success, (null, ExecutionException) on failure.
     */
    public interface Listener<V> {
        void onComplete(V value, Throwable t);
    }
}
