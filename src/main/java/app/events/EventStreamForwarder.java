/*
 * Event listener that relays each event it receives, unchanged, to the event stream given at
 * construction.
 */
package app.events;

import com.fyber.fairbid.common.lifecycle.EventStream;

public final class EventStreamForwarder implements EventStream.EventListener {
    public final EventStream stream;

    public EventStreamForwarder(EventStream stream) {
        this.stream = stream;
    }

    @Override
    public void onEvent(Object event) {
        stream.sendEvent(event);
    }
}
