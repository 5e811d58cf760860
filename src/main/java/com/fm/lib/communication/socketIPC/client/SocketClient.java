/*
 * Contract for sending an IPCDataPackage to a configurable address and port, returning a Subject
 * for the reply, with a pluggable logger.
 */
package com.fm.lib.communication.socketIPC.client;

import com.fm.lib.communication.socketIPC.communication.container.IPCDataPackage;

import io.reactivex.functions.BiConsumer;
import io.reactivex.subjects.Subject;

public interface SocketClient {
	Subject<IPCDataPackage> sendData(IPCDataPackage data);
	
	void setAddress(String address);
	String getAddress();

	void setPort(int port);
	int getPort();

	void setLogger(BiConsumer<String, String> logger);

	String getPoolStatus();
}
