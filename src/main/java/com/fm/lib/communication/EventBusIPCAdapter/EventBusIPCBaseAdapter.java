/*
 * Connects an event bus to a socket IPC provider by building the packages that both adapter
 * subclasses send and receive. Each instance holds the shared bus, its own provider and an
 * optional logger, which is also passed to the provider. Replies and bus traffic use
 * BUS_PACKAGE_ID, while client registration requests use their own ids. An event goes out as its
 * toString text in an OBJECT package, and the receiving side rebuilds it by passing the package's
 * data string to the Event constructor.
 */
package com.fm.lib.communication.EventBusIPCAdapter;

import com.fm.lib.communication.eventbus.Event;
import com.fm.lib.communication.eventbus.EventBus;
import com.fm.lib.communication.socketIPC.communication.container.IPCDataPackage;
import com.fm.lib.communication.socketIPC.communication.container.IPCHeader;
import com.fm.lib.communication.socketIPC.provider.IPCProvider;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiConsumer;

import org.json.JSONException;

public class EventBusIPCBaseAdapter {

	private static final String TAG = EventBusIPCBaseAdapter.class.getSimpleName();
	
	//system events codes
	public static final int REGISTER_PACKAGE_ID = 100;
	public static final int UNREGISTER_PACKAGE_ID = 101;

	
	public static final int BUS_PACKAGE_ID = 200;

	/**
	 * Header keys under which register and unregister requests carry the client's listening
	 * address and its port, the port written as a decimal string.
	 */
	public static final String KEY_CLIENT_ADDRESS = "CLIENT_ADDRESS";
	public static final String KEY_CLIENT_PORT = "CLIENT_PORT";

	protected EventBus eventBus;
	protected IPCProvider ipcProvider = new IPCProvider();

	protected BiConsumer<String, String> logger = null;

	public EventBusIPCBaseAdapter(@NonNull EventBus eventBus, BiConsumer<String, String> logger) {
		this.eventBus = eventBus;
		this.logger = logger;
		// The logger may be null; the provider gets the same one.
		this.ipcProvider.setLogger(logger);
	}

	public IPCProvider getIPCProvider() {
		return ipcProvider;
	}
	
	/**
	 * An ok reply is an EMPTY package with the bus id and no error set; the failure variant
	 * differs only by the error message in the header.
	 */
	protected IPCDataPackage getOkResponcePackage() {
		IPCHeader header = new IPCHeader();
		header.setType(IPCHeader.DataType.EMPTY);
		header.setId(BUS_PACKAGE_ID);
		return new IPCDataPackage(header);
	}

	protected IPCDataPackage getFailureResponcePackage( String errorMessage) {
		IPCHeader header = new IPCHeader();
		header.setType(IPCHeader.DataType.EMPTY);
		header.setId(BUS_PACKAGE_ID);
		header.setError(errorMessage);
		return new IPCDataPackage(header);
	}

	//convert data package to bus event
	protected EventBus.Event packageToEvent(@NonNull IPCDataPackage data) throws JSONException {
		// Only the data string is used; the header is ignored and the second Event argument is
		// left null.
		return new Event(data.getDataString(), null);
	}

	//convert bus event to data package
	protected IPCDataPackage eventToPackage(Event event) {
		IPCHeader header = new IPCHeader();
		header.setType(IPCHeader.DataType.OBJECT);
		header.setId(BUS_PACKAGE_ID);

		// The whole event travels as its toString text, which the client adapter later passes back
		// to the Event constructor.
		String data = event.toString();
		IPCDataPackage result = new IPCDataPackage(header);
		result.setData(data);
		return result;
	}

	protected void log(String tag, String message) {
		if(logger != null) {
			// Exceptions from the logger are printed and swallowed, so logging cannot break the
			// send or receive path that called it.
			try {
				logger.accept(tag, message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
