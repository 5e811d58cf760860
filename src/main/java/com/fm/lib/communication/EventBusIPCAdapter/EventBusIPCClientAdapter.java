/*
 * Runs the listening side of a client process. It runs a local server so a hub server can push bus
 * events to it, and it keeps a client connection for sending registration requests to that hub.
 * init must run first: it hands this adapter to the provider as the communicator factory and
 * starts the local server, and register and unregister use the client that init set up. Every
 * package that arrives on the local server is turned into an Event and sent onto the local bus,
 * then answered with an ok package.
 */
package com.fm.lib.communication.EventBusIPCAdapter;

import com.fm.lib.communication.eventbus.EventBus;
import com.fm.lib.communication.socketIPC.communication.ClientCommunicator;
import com.fm.lib.communication.socketIPC.communication.ClientCommunicatorFactory;
import com.fm.lib.communication.socketIPC.communication.ClientCommunicatorImpl;
import com.fm.lib.communication.socketIPC.communication.ServerCommunicator;
import com.fm.lib.communication.socketIPC.communication.ServerCommunicatorFactory;
import com.fm.lib.communication.socketIPC.communication.ServerCommunicatorImpl;
import com.fm.lib.communication.socketIPC.communication.container.IPCDataPackage;
import com.fm.lib.communication.socketIPC.communication.container.IPCHeader;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class EventBusIPCClientAdapter extends EventBusIPCBaseAdapter implements ClientCommunicatorFactory, ServerCommunicatorFactory {

	private static final String TAG = EventBusIPCClientAdapter.class.getSimpleName();
	private String serverAddress;
	private String clientAddress;
	private int serverPort;
	private int clientPort;
	private Consumer<Throwable> defaultErrorAction;

	public EventBusIPCClientAdapter(@NonNull EventBus eventBus,
									BiConsumer<String, String> logger) {
		super(eventBus, logger);
		// Forwards only the throwable's message to the logger, and does nothing when no logger was
		// given.
		this.defaultErrorAction = new Consumer<Throwable>() {
			@Override
			public void accept(@NonNull Throwable throwable) throws Exception {
				if (logger != null) {
					logger.accept(TAG, throwable.getMessage());
				}
			}
		};
	}


	/**
	 * Initialize client and server and start to listen income events.
	 */
	public void init(@NonNull String serverAddress,
					 @NonNull int serverPort,
					 @NonNull String clientAddress,
					 @NonNull int clientPort) {
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.clientAddress = clientAddress;
		this.clientPort = clientPort;

		// The adapter itself is passed as the factory, so the provider's client and server come
		// from the two create methods below.
		this.ipcProvider.initClient(this.serverAddress, this.serverPort, this);
		this.ipcProvider.initServer(this.clientAddress, this.clientPort, this);
		// From here on, packages pushed to clientAddress and clientPort reach the handler built in
		// createServerCommunicator.
		this.ipcProvider.getServer().start();
	}

	/**
	 * Send register request to server.
	 */
	public boolean register(@NonNull String clientAddress,
						 @NonNull int clientPort) {

		// For pushed events to arrive, clientAddress and clientPort should match the values the
		// local server was started on in init. Only a success callback is given, and the outcome
		// only appears in the log: the method returns true regardless of the reply.
		ipcProvider.getClient()
				.sendData(getRegisterPackage(clientAddress, clientPort))
				.subscribe(new Consumer<IPCDataPackage>() {
			@Override
			public void accept(@NonNull IPCDataPackage ipcDataPackage) throws Exception {
				if(ipcDataPackage.getHeader().isSuccess()) {
					log(TAG, String.format("client [%s, %d] registered to server [%s, %d]",
							clientAddress,
							clientPort,
							ipcProvider.getClient().getAddress(),
							ipcProvider.getClient().getPort()));
				} else {
					log(TAG, String.format("client [%s, %d] failed register to server [%s, %d]",
							clientAddress,
							clientPort,
							ipcProvider.getClient().getAddress(),
							ipcProvider.getClient().getPort()));
				}
			}
		});
		return true;
	}

	/**
	 * Send to server unregister request.
	 */
	public boolean unregister(@NonNull String clientAddress,
							  @NonNull int clientPort) {
		// Same flow as register, using the unregister package; the server removes only an entry
		// whose address and port both match.
		ipcProvider.getClient()
				.sendData(getUnregisterPackage(clientAddress, clientPort))
				.subscribe(new Consumer<IPCDataPackage>() {
					@Override
					public void accept(@NonNull IPCDataPackage ipcDataPackage) throws Exception {
						if(ipcDataPackage.getHeader().isSuccess()) {
							log(TAG, String.format("client [%s, %d] unregistered on server [%s, %d]",
									clientAddress,
									clientPort,
									ipcProvider.getClient().getAddress(),
									ipcProvider.getClient().getPort()));
						} else {
							log(TAG, String.format("client [%s, %d] failed to unregister on server [%s, %d]",
									clientAddress,
									clientPort,
									ipcProvider.getClient().getAddress(),
									ipcProvider.getClient().getPort()));
						}
					}
				});
		return true;
	}

	//create unregister message to server
	private IPCDataPackage getUnregisterPackage(@NonNull String clientAddress,
							   @NonNull int clientPort) {
		// The port goes into the string header as text, for example 5001 becomes "5001", and the
		// server parses it back with Integer.valueOf.
		IPCHeader header = new IPCHeader();
		header.setType(IPCHeader.DataType.EMPTY);
		header.setId(UNREGISTER_PACKAGE_ID);
		header.put(KEY_CLIENT_ADDRESS, clientAddress);
		header.put(KEY_CLIENT_PORT, String.valueOf(clientPort));
		return new IPCDataPackage(header);
	}

	//create register message to server
	private IPCDataPackage getRegisterPackage(@NonNull String clientAddress,
							   @NonNull int clientPort) {
		// Same layout as the unregister package apart from the id, so the server tells the two
		// requests apart only by REGISTER_PACKAGE_ID.
		IPCHeader header = new IPCHeader();
		header.setType(IPCHeader.DataType.EMPTY);
		header.setId(REGISTER_PACKAGE_ID);
		header.put(KEY_CLIENT_ADDRESS, clientAddress);
		header.put(KEY_CLIENT_PORT, String.valueOf(clientPort));
		return new IPCDataPackage(header);
	}

	@Override
	public ClientCommunicator createClientCommunicator() {
		// Only the logger is given here; the target address and port are the ones passed to
		// initClient.
		return new ClientCommunicatorImpl(this.logger);
	}

	@Override
	public ServerCommunicator createServerCommunicator() {
		// Each incoming package is put on the local bus, whatever its header id. The ok reply is
		// built only after eventBus.send returns. An exception from packageToEvent or send leaves
		// apply without a reply package.
		return new ServerCommunicatorImpl(new Function<IPCDataPackage, IPCDataPackage>() {
			@Override
			public IPCDataPackage apply( @NonNull IPCDataPackage data) throws Exception {
				eventBus.send(packageToEvent(data));
				return getOkResponcePackage();
			}
		}, this.logger);
	}
}
