/*
 * Runs the hub side of the bridge. Client adapters register and unregister their listening address
 * and port here. As a bus receiver, the adapter turns every event it gets into one package and
 * pushes that package to every registered client. subscribeToEvents chooses which bus events reach
 * accept, and init starts the listener that takes in registration requests. All sends go through
 * the provider's single client slot, which is set up again for each target.
 */
package com.fm.lib.communication.EventBusIPCAdapter;

import com.fm.lib.communication.eventbus.Event;
import com.fm.lib.communication.eventbus.EventBus;
import com.fm.lib.communication.eventbus.EventReceiver;
import com.fm.lib.communication.socketIPC.communication.ClientCommunicator;
import com.fm.lib.communication.socketIPC.communication.ClientCommunicatorFactory;
import com.fm.lib.communication.socketIPC.communication.ClientCommunicatorImpl;
import com.fm.lib.communication.socketIPC.communication.ServerCommunicator;
import com.fm.lib.communication.socketIPC.communication.ServerCommunicatorFactory;
import com.fm.lib.communication.socketIPC.communication.ServerCommunicatorImpl;
import com.fm.lib.communication.socketIPC.communication.container.IPCDataPackage;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Function;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBusIPCServerAdapter extends EventBusIPCBaseAdapter implements ClientCommunicatorFactory, ServerCommunicatorFactory, EventReceiver<Event>  {

	private static final String TAG = EventBusIPCServerAdapter.class.getSimpleName();
	// Registrations arrive on the server's pool threads, concurrently with each other and with broadcasts.
	private List<ClientInfo> clients = new CopyOnWriteArrayList<>();

	public EventBusIPCServerAdapter(@NonNull EventBus eventBus, 
									BiConsumer<String, String> logger) {
		super(eventBus, logger);
	}

	/**
	 * Event received from bus and need to send it to all registered clients.
	 */
	@Override
	public void accept(@NonNull Event event) throws Exception {
		// The event is converted once, and the same package is sent to each client.
		IPCDataPackage eventData = eventToPackage(event);
		broadcastToClients(eventData);
	}

	//broadcast data to all clients
	private void broadcastToClients(IPCDataPackage data){
		for (ClientInfo client : clients) {
			// Each registered address and port is passed to initClient in turn, and the data is
			// sent through whatever getClient returns right after that call.
			this.ipcProvider.initClient(client.address, client.port, this);
			this.ipcProvider.getClient().sendData(data);
		}
	}

	@Override
	public ClientCommunicator createClientCommunicator() {
		return  new ClientCommunicatorImpl(this.logger);
	}

	@Override
	public ServerCommunicator createServerCommunicator() {
		return new ServerCommunicatorImpl(new Function<IPCDataPackage, IPCDataPackage>() {
			@Override
			public IPCDataPackage apply(@NonNull IPCDataPackage data) throws Exception {
				// Only the two registration ids change the client list. Any other id, and each
				// request that is handled, still gets an ok reply.
				if(data.getHeader().getId() == REGISTER_PACKAGE_ID) {
					registerClient(data);
				} else if(data.getHeader().getId() == UNREGISTER_PACKAGE_ID) {
					unregisterClient(data);
				}
				return getOkResponcePackage();
			}
		}, this.logger);
	}

	/**
	 * Drop the current subscription and subscribe to the given events.
	 */
	public void subscribeToEvents(String...eventNames) {
		// Unsubscribing first means a repeat call replaces the earlier event list instead of
		// adding to it.
		this.eventBus.unsubscribe(this);
		this.eventBus.subscribe(this, eventNames);
	}

	/**
	 * Initialize server and start to listen.
	 */
	public void init(@NonNull String serverAddress,
					 @NonNull int serverPort) {
		// Only the server is set up here; the client is initialized per target when broadcasting.
		this.ipcProvider.initServer(serverAddress, serverPort, this);
		this.ipcProvider.getServer().start();
	}

	//unregister client
	private void unregisterClient(IPCDataPackage data) {
		// If the port header is missing or not numeric, Integer.valueOf throws, and no reply
		// package is built.
		ClientInfo ci = new ClientInfo(data.getHeader().get(KEY_CLIENT_ADDRESS),
				Integer.valueOf(data.getHeader().get(KEY_CLIENT_PORT)));

		// contains and remove match on address and port through ClientInfo.equals, so an entry
		// built from a new request finds the stored one.
		if(clients.contains(ci)) {
			clients.remove(ci);
			log(TAG, String.format("client [%s, %d] unregistered", ci.address,ci.port));
		}
	}

	//register client
	private void registerClient(IPCDataPackage data) {

		ClientInfo ci = new ClientInfo(data.getHeader().get(KEY_CLIENT_ADDRESS),
				Integer.valueOf(data.getHeader().get(KEY_CLIENT_PORT)));

		// A repeat registration, say the same address with port 5001 sent twice, leaves a single
		// entry and logs only once.
		if (!clients.contains(ci)) {
			clients.add(ci);
			log(TAG, String.format("client [%s, %d] registered", ci.address,ci.port));
		}
	}

	class ClientInfo {
		protected String address;
		protected int port;
		public ClientInfo(@NonNull String address, @NonNull int port) {
			this.address = address;
			this.port = port;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ClientInfo) {
				ClientInfo ci = (ClientInfo) obj;
				// Entries are equal when their address strings are equal and their ports match.
				return ci.address.equals(this.address) && ci.port == this.port;
			} else {
				// For null or an object that is not a ClientInfo, Object's identity check returns
				// false.
				return super.equals(obj);
			}
		}
	}
}
