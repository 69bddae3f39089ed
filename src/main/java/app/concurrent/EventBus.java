package app.concurrent;

import com.fyber.fairbid.common.lifecycle.EventStream;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each event to every registered listener on the sender's thread. Unlike
 * {@link EventStream} it keeps no history.
 */
public class EventBus {

    /**
     * Copy-on-write: sendEvent walks a snapshot, so a listener registered during delivery gets
     * only later events.
     */
    public final Collection<EventStream.EventListener> listeners = new CopyOnWriteArrayList<>();

    public void register(EventStream.EventListener listener) {
        listeners.add(listener);
    }

    public void sendEvent(Object event) {
        for (EventStream.EventListener listener : listeners) {
            // A throwing listener stops delivery to the listeners after it.
            listener.onEvent(event);
        }
    }
}
