package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stream of events delivered to every listener on the listener's executor. A listener added late
 * first receives the events sent before it, so nothing sent before the listeners are attached is
 * lost. {@link #c} completes with the first event.
 */
public class EventStream<E> {

    /**
     * Completed by the first event.
     */
    public final SettableFuture<E> c = SettableFuture.create();

    private final List<E> events = new ArrayList<>();
    private final List<c> listeners = new ArrayList<>();
    private final List<Executor> executors = new ArrayList<>();

    public static <E> EventStream<E> create() {
        return new EventStream<>();
    }

    public void sendEvent(E event) {
        List<c> currentListeners;
        List<Executor> currentExecutors;
        synchronized (this) {
            events.add(event);
            currentListeners = new ArrayList<>(listeners);
            currentExecutors = new ArrayList<>(executors);
        }
        c.set(event);
        for (int i = 0; i < currentListeners.size(); i++) {
            deliver(currentListeners.get(i), currentExecutors.get(i), event);
        }
    }

    /**
     * Adds a listener and replays to it every event sent so far.
     */
    public void addListener(c listener, Executor executor) {
        List<E> earlier;
        synchronized (this) {
            listeners.add(listener);
            executors.add(executor);
            earlier = new ArrayList<>(events);
        }
        for (E event : earlier) {
            deliver(listener, executor, event);
        }
    }

    private static void deliver(final c listener, Executor executor, final Object event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.a(event);
            }
        });
    }

    /**
     * Event listener.
     */
    public interface c {
        void a(Object event);
    }
}
