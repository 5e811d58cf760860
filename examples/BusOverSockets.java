// Example: one server side and two client sides on loopback. Events sent on the server's bus reach
// every client that is registered with it. Run as the README says; it adds no class to the library.

import com.fm.lib.communication.EventBusIPCAdapter.EventBusIPCClientAdapter;
import com.fm.lib.communication.EventBusIPCAdapter.EventBusIPCServerAdapter;
import com.fm.lib.communication.eventbus.BusFactory;
import com.fm.lib.communication.eventbus.Event;
import com.fm.lib.communication.eventbus.EventBus;

import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

import java.net.ServerSocket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BusOverSockets {
    private static final String LOOPBACK = "127.0.0.1";
    // Released once for each server bound, registration, unregistration and event received.
    private static final Semaphore progress = new Semaphore(0);

    /**
     * Each await below blocks until the logger or a client subscriber has released as many permits
     * as that step should produce, since binding, registration and delivery finish on other
     * threads.
     */
    public static void main(String[] args) throws Exception {
        BiConsumer<String, String> logger = new BiConsumer<String, String>() {
            @Override
            public void accept(String tag, String message) {
                System.out.println("  log " + tag + ": " + message);
                // String.valueOf turns a null message into the text "null", so the contains checks
                // below never throw.
                String text = String.valueOf(message);
                if (text.contains("was bound") || text.contains("registered to server")
                        || text.contains("unregistered on server")) {
                    progress.release();
                }
            }
        };
        int serverPort = freePort();
        int portA = freePort();
        int portB = freePort();

        EventBus<Event> serverBus = BusFactory.newInstance();
        EventBusIPCServerAdapter server = new EventBusIPCServerAdapter(serverBus, logger);
        server.init(LOOPBACK, serverPort);
        server.subscribeToEvents("greeting");
        EventBusIPCClientAdapter clientA = startClient("A", serverPort, portA, logger);
        EventBusIPCClientAdapter clientB = startClient("B", serverPort, portB, logger);
        // Three binds are expected, because the server adapter and each client adapter listen on
        // their own port; no registration goes out before all three are ready.
        await(3);

        clientA.register(LOOPBACK, portA);
        clientB.register(LOOPBACK, portB);
        await(2);
        serverBus.send(greeting("hello, both"));
        // Both clients subscribed to "greeting", so the first event should release two permits,
        // one per client.
        await(2);

        clientA.unregister(LOOPBACK, portA);
        await(1);
        serverBus.send(greeting("only B now"));
        // Only client B is still registered, so the second greeting should release one permit.
        await(1);

        // The process is ended directly; the adapters are never stopped in this example.
        System.exit(0);
    }

    private static EventBusIPCClientAdapter startClient(final String name, int serverPort, int clientPort,
                                                       BiConsumer<String, String> logger) {
        EventBus<Event> bus = BusFactory.newInstance();
        // Each received greeting releases one permit, which is how main counts deliveries
        // alongside the logged steps.
        bus.subscribe(new Consumer<Event>() {
            @Override
            public void accept(Event event) {
                System.out.println("client " + name + " got " + event.getName() + ": " + event.getString("text"));
                progress.release();
            }
        }, "greeting");
        EventBusIPCClientAdapter client = new EventBusIPCClientAdapter(bus, logger);
        client.init(LOOPBACK, serverPort, LOOPBACK, clientPort);
        return client;
    }

    private static Event greeting(String text) {
        Event event = new Event("greeting");
        event.put("text", text);
        return event;
    }

    private static void await(int steps) throws InterruptedException {
        // tryAcquire takes all the requested permits together or none; if they are not all
        // available within 5 seconds, the example stops with an exception instead of hanging.
        if (!progress.tryAcquire(steps, 5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("timed out waiting for the sockets");
        }
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system choose a free port; the socket is closed on return, so the
        // caller can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
