/*
 * Sends each package on a shared pool of ten threads. A handler connects to the address and port
 * captured when sendData created it, making up to three connect attempts, then lets a
 * ClientCommunicator built for that send exchange data over the socket. The communicator's reply,
 * or a copy of the request header marked with the error, is pushed into the ReplaySubject that
 * sendData returned, and the socket is then closed. Logging goes through an optional BiConsumer,
 * and debug logging is off.
 */
package com.fm.lib.communication.socketIPC.client;

import com.fm.lib.communication.socketIPC.communication.ClientCommunicator;
import com.fm.lib.communication.socketIPC.communication.ClientCommunicatorFactory;
import com.fm.lib.communication.socketIPC.communication.container.IPCDataPackage;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiConsumer;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SocketDataSender implements SocketClient{
	private static final boolean DEBUG = false;
	private static final String TAG = SocketDataSender.class.getSimpleName();
	/**
	 * Both timeouts are in milliseconds, since the Socket APIs take them in that unit.
	 */
	private static final int SOCKET_CONNECTION_TIMEOUT = 300;
	private static final int SOCKET_OPERATION_TIMEOUT = 300;

	/**
	 * This is static, so every instance shares the same ten threads, and sends beyond ten wait in
	 * the pool's queue.
	 */
	private static final Executor executor = Executors.newFixedThreadPool(10);

	private static final int MAX_CONNECT_RETRIES = 3;
	private static final int CONNECT_RETRY_DELAY = 10;
	
	private int serverPort = 1234;
	private String address = "127.0.0.1";
	private ClientCommunicatorFactory clientCommunicatorFactory;
	private BiConsumer<String, String> logger;
	
	public SocketDataSender(String address, int serverPort, ClientCommunicatorFactory clientCommunicatorFactory, BiConsumer<String, String> logger) {
		this.address = address;
		this.serverPort = serverPort;
		this.clientCommunicatorFactory = clientCommunicatorFactory;
		this.logger = logger;
	}
	
	@Override
	public Subject<IPCDataPackage> sendData(IPCDataPackage data) {
		// The subject only ever gets onNext. Emission happens on a pool thread, so the subject
		// replays the reply to a subscriber attaching after it fires.
		final ReplaySubject<IPCDataPackage> result = ReplaySubject.create();
		ClientConnectionHandler sendMessage = new ClientConnectionHandler(data, clientCommunicatorFactory.createClientCommunicator(), result);
		// The handler takes the address and port as they are now, so a later setAddress or setPort
		// does not redirect this send.
		executor.execute(sendMessage);
		return result;
	}

	@Override
	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public void setPort(int port) {
		serverPort = port;
	}

	@Override
	public int getPort() {
		return serverPort;
	}

	@Override
	public void setLogger(BiConsumer<String, String> logger) {
		this.logger = logger;
	}

	@Override
	public String getPoolStatus() {
		// Returns the pool's toString, which for the JDK thread pool includes the pool size, the
		// active threads, and the queued and completed task counts.
		return executor.toString();
	}

	/**
	 * A throwing logger is caught here so that logging does not abort the send or its error path.
	 */
	private void log(String tag, String msg) {
		if (logger != null) {
			try {
				logger.accept(tag, msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void logD(String tag, String msg) {
		if (DEBUG) {
			log(tag, msg);
		}
	}
	
	private class ClientConnectionHandler implements Runnable {
		private final IPCDataPackage data;
		private final ClientCommunicator communicator;
		private final ReplaySubject<IPCDataPackage> resultSubject;
		private final String address = SocketDataSender.this.address;
		private final int serverPort = SocketDataSender.this.serverPort;
		
		public ClientConnectionHandler(@NonNull IPCDataPackage data, @NonNull ClientCommunicator communicator, @NonNull ReplaySubject<IPCDataPackage> resultSubject) {
			this.data = data;
			this.communicator = communicator;
			this.resultSubject = resultSubject;
		}

		@Override
		public void run() {
			Socket socket = null;

			try {
				socket = setSocketConnection();

				// A read on this socket's input stream that blocks longer than 300 ms throws
				// SocketTimeoutException, which becomes an error reply below.
				socket.setSoTimeout(SOCKET_OPERATION_TIMEOUT);
				
				communicator.setData(data);
				IPCDataPackage returnData = communicator.apply(socket.getInputStream(), socket.getOutputStream());

				resultSubject.onNext(returnData);
			} catch (Exception e) {
				// Any failure, from the host lookup through the exchange, is reported as an
				// ordinary onNext carrying the error text in a cloned request header, so
				// subscribers must check the header rather than wait for onError.
				log(TAG, e.getMessage());
				IPCDataPackage errorData = new IPCDataPackage(data.getHeader().cloneHeader());
				errorData.getHeader().setError(e.getClass().getName() + " - " + e.getMessage());
				resultSubject.onNext(errorData);
			} finally {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e) {
					log(TAG, e.getMessage());
				}
			}
		}
		
		/**
		 * Makes up to three connect attempts and keeps each failure, throwing only the last one if
		 * none succeeds; a failed host lookup skips the loop and is thrown directly.
		 */
		private Socket setSocketConnection() throws Exception {
			Exception lastEx = null;
			Socket socket = null;
			try {
				InetAddress hostAddress = InetAddress.getByName(address);
				for (int i = 0; i < MAX_CONNECT_RETRIES; i++) {
					try {
						if (i > 0) {
							Thread.sleep(CONNECT_RETRY_DELAY);
						}

						// A failed connect closes its socket, so each attempt takes a new one.
						socket = new Socket();
						socket.connect(new InetSocketAddress(hostAddress, serverPort), SOCKET_CONNECTION_TIMEOUT);
						if (socket.isConnected()) {
							lastEx = null;
							break;
						}
					} catch (Exception ee) {
						lastEx = ee;
					}
				}
			} catch (Exception e) {
				lastEx = e;
			}

			// For example, if attempts one and two time out and the third connects, lastEx is
			// cleared on that success and the third socket is returned.
			if (lastEx != null) {
				throw lastEx;
			}
			return socket;
		}
	}

}
