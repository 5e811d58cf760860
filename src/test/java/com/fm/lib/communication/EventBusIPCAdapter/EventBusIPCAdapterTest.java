/*
 * Tests that an event sent on the server's bus is forwarded to each registered client exactly
 * once, and stops reaching a client after it unregisters. The server adapter and the two client
 * adapters each bind a socket on loopback. Binding and registration happen on other threads, so
 * the test waits on TestLog for the three bind messages and the two registrations before sending.
 * Each client's bus subscriber puts the greeting text into its own queue, and polling those queues
 * with timeouts is how the test waits for delivery.
 */
package com.fm.lib.communication.EventBusIPCAdapter;

import com.fm.lib.communication.TestLog;
import com.fm.lib.communication.eventbus.BusFactory;
import com.fm.lib.communication.eventbus.Event;
import com.fm.lib.communication.eventbus.EventBus;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EventBusIPCAdapterTest {
    private final TestLog log = new TestLog();

    private EventBusIPCClientAdapter startClient(int serverPort, int clientPort, BlockingQueue<String> received) {
        EventBus<Event> bus = BusFactory.newInstance();
        bus.subscribe(event -> received.add(event.getString("text")), "greeting");
        EventBusIPCClientAdapter client = new EventBusIPCClientAdapter(bus, log);
        client.init("127.0.0.1", serverPort, "127.0.0.1", clientPort);
        return client;
    }

    private static Event greeting(String text) {
        Event event = new Event("greeting");
        event.put("text", text);
        return event;
    }

    @Test
    public void eventReachesEachRegisteredClientOnce() throws Exception {
        int serverPort = TestLog.freePort();
        int port1 = TestLog.freePort();
        int port2 = TestLog.freePort();
        EventBus<Event> serverBus = BusFactory.newInstance();
        EventBusIPCServerAdapter server = new EventBusIPCServerAdapter(serverBus, log);
        server.init("127.0.0.1", serverPort);
        server.subscribeToEvents("greeting");
        BlockingQueue<String> received1 = new LinkedBlockingQueue<>();
        BlockingQueue<String> received2 = new LinkedBlockingQueue<>();
        EventBusIPCClientAdapter client1 = startClient(serverPort, port1, received1);
        EventBusIPCClientAdapter client2 = startClient(serverPort, port2, received2);
        for (int i = 0; i < 3; i++) {
            log.await("ServerSocket was bound");
        }
        client1.register("127.0.0.1", port1);
        client2.register("127.0.0.1", port2);
        // Two awaits consume two separate registration messages, one per client; a single await
        // would return after the first one.
        log.await("registered to server");
        log.await("registered to server");

        serverBus.send(greeting("first"));
        assertEquals("first", received1.poll(5, TimeUnit.SECONDS));
        assertEquals("first", received2.poll(5, TimeUnit.SECONDS));

        client1.unregister("127.0.0.1", port1);
        log.await("unregistered on server");
        serverBus.send(greeting("second"));
        assertEquals("second", received2.poll(5, TimeUnit.SECONDS));
        // Client 1 gets half a second for any late delivery of the second greeting, which must not
        // come.
        assertNull(received1.poll(500, TimeUnit.MILLISECONDS));
        // A zero wait is enough here, because the duplicate check for client 2 runs after the
        // half-second wait above.
        assertNull(received2.poll(0, TimeUnit.MILLISECONDS));

        // The server and both clients each started their own socket server, and all three are
        // stopped so that none is left listening.
        for (EventBusIPCBaseAdapter adapter : new EventBusIPCBaseAdapter[] {server, client1, client2}) {
            adapter.getIPCProvider().getServer().stop();
        }
    }
}
