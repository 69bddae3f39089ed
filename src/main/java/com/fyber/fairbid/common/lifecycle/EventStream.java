package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stream of events delivered to every listener on the listener's executor. A listener added late
 * first receives the events sent before it, so nothing sent before the listeners are attached is
 * lost. {@link #firstEventFuture} completes with the first event.
 */
public class EventStream<E> {

    /**
     * Completed by the first event.
     */
    public final SettableFuture<E> firstEventFuture = SettableFuture.create();

    /**
     * Never cleared, so every late listener gets the full history, and the list grows with each
     * event.
     */
    private final List<E> events = new ArrayList<>();
    /**
     * Parallel to executors: the listener at index i runs on the executor at index i. Both lists
     * are guarded by this.
     */
    private final List<EventListener> listeners = new ArrayList<>();
    private final List<Executor> executors = new ArrayList<>();

    public static <E> EventStream<E> create() {
        return new EventStream<>();
    }

    public void sendEvent(E event) {
        List<EventListener> currentListeners;
        List<Executor> currentExecutors;
        synchronized (this) {
            events.add(event);
            currentListeners = new ArrayList<>(listeners);
            currentExecutors = new ArrayList<>(executors);
        }
        firstEventFuture.set(event);
        // Delivery runs outside the lock. On a multi-threaded executor, replayed and live events
        // for one listener may interleave.
        for (int i = 0; i < currentListeners.size(); i++) {
            deliver(currentListeners.get(i), currentExecutors.get(i), event);
        }
    }

    /**
     * Adds a listener and replays to it every event sent so far.
     */
    public void addListener(EventListener listener, Executor executor) {
        List<E> earlier;
        synchronized (this) {
            listeners.add(listener);
            executors.add(executor);
            // Registration and snapshot share a lock with sendEvent's, so each event reaches a new
            // listener exactly once, by replay or live.
            earlier = new ArrayList<>(events);
        }
        for (E event : earlier) {
            deliver(listener, executor, event);
        }
    }

    private static void deliver(final EventListener listener, Executor executor, final Object event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(event);
            }
        });
    }

    /**
     * Event listener.
     */
    public interface EventListener {
        void onEvent(Object event);
    }
}
