/*
 * Checks that EventStream replays earlier events to a listener added later, delivers each new
 * event to every listener in order, and completes firstEventFuture with the first event. DIRECT
 * keeps all delivery on the test thread, so the lists can be compared right away.
 */
package com.fyber.fairbid.common.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class EventStreamTest {

    private static final Executor DIRECT = Runnable::run;

    @Test
    public void lateListenersGetEarlierEventsAndFutureCompletesWithTheFirst() throws Exception {
        EventStream<String> stream = EventStream.create();
        List<Object> early = new ArrayList<>();
        stream.addListener(early::add, DIRECT);

        stream.sendEvent("one");
        stream.sendEvent("two");

        List<Object> late = new ArrayList<>();
        // Registered after two events, yet the assertion below expects it to hold all three in
        // order: the two replayed and then "three".
        stream.addListener(late::add, DIRECT);
        stream.sendEvent("three");

        List<Object> all = Arrays.<Object>asList("one", "two", "three");
        assertEquals(all, early);
        assertEquals(all, late);
        assertTrue(stream.firstEventFuture.isDone());
        assertEquals("one", stream.firstEventFuture.get());
    }
}
