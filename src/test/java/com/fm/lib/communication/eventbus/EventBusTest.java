/*
 * Checks the event bus in three ways: delivery by event name until a receiver or owner
 * unsubscribes, routing of a receiver's exception to the factory's default error action, and
 * rebuilding an event from its JSON text. For this class the factory's scheduler is set to
 * trampoline, so each send delivers before it returns and the lists can be checked right away.
 */
package com.fm.lib.communication.eventbus;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class EventBusTest {

    @BeforeClass
    public static void deliverOnTheSendingThread() {
        BusFactory.setScheduler(Schedulers.trampoline());
    }

    @AfterClass
    public static void restoreFactory() {
        // The factory settings are set through static methods and shared, so they are put back
        // after the class to keep later tests from inheriting them.
        BusFactory.setScheduler(Schedulers.computation());
        BusFactory.setDefaultErrorAction(null);
    }

    @Test
    public void receiversGetTheirEventsUntilUnsubscribed() {
        EventBus<Event> bus = BusFactory.newInstance();
        List<String> received = new ArrayList<>();
        List<String> ownedReceived = new ArrayList<>();
        Consumer<Event> receiver = event -> received.add(event.getName());
        bus.subscribe(receiver, "a", "b");
        bus.subscribeOwner(this, event -> ownedReceived.add(event.getName()), "a");

        bus.send(new Event("a"));
        bus.send(new Event("b"));
        // Event "c" has no subscriber and is dropped; "a" reaches both receivers and "b" reaches
        // only the first.
        bus.send(new Event("c"));
        bus.unsubscribe(receiver);
        bus.unsubscribeOwner(this);
        // After both unsubscribes this "a" reaches no one, so the lists stay at two entries and
        // one entry.
        bus.send(new Event("a"));

        assertEquals(Arrays.asList("a", "b"), received);
        assertEquals(Collections.singletonList("a"), ownedReceived);
    }

    @Test
    public void receiverErrorReachesDefaultErrorAction() {
        List<Throwable> errors = new ArrayList<>();
        BusFactory.setDefaultErrorAction(errors::add);
        EventBus<Event> bus = BusFactory.newInstance();
        IllegalStateException failure = new IllegalStateException("receiver failed");
        bus.subscribe(event -> { throw failure; }, "a");

        bus.send(new Event("a"));

        assertEquals(Collections.singletonList(failure), errors);
    }

    @Test
    public void eventSurvivesItsJsonText() {
        Event event = new Event("greeting");
        event.put("text", "hello");

        // The constructor that takes text parses the output of toString, so the name and the
        // values must survive the round trip.
        Event read = new Event(event.toString(), null);

        assertEquals("greeting", read.getName());
        assertEquals("hello", read.getString("text"));
    }
}
