/*
 * Listens on a loopback TCP port on a background thread and hands each accepted connection to a
 * worker pool. On that pool, a communicator from the factory reads from and writes to the socket's
 * streams. start() clears the stopped flag and launches the listening thread. stop() sets the flag
 * and closes the listening socket, which makes the blocking accept fail and the loop exit. Each
 * socket is closed in a finally block, and failures are only reported through the optional logger.
 */
package com.fm.lib.communication.socketIPC.server;

import com.fm.lib.communication.socketIPC.communication.ServerCommunicator;
import com.fm.lib.communication.socketIPC.communication.ServerCommunicatorFactory;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiConsumer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class QueuedSocketServer implements SocketServer {

    private static final int CORE_POOL_SIZE = 4;
    private static final int MAXIMUM_POOL_SIZE = 10;
    private static final int KEEP_ALIVE_SECONDS = 10;
    /**
     * Read timeout in milliseconds for each accepted connection: a read that waits longer throws,
     * and the handler logs it and closes the socket.
     */
    private static final int SOCKET_OPERATION_TIMEOUT = 300;
    private static final String LOCALHOST = "127.0.0.1";

    private final static String TAG = QueuedSocketServer.class.getSimpleName();

    /**
     * Stored and returned only; the bind always uses LOCALHOST, so this value does not choose the
     * interface.
     */
    private String address;
    private int port;
    private volatile ServerSocket serverSocket;
    private volatile Boolean stopped = false;
    /**
     * Each server instance builds its own pool here; the factory method is static but runs once
     * per instance.
     */
    private Executor executor = getThreadPoolExecutor();
    private ServerCommunicatorFactory serverCommunicatorFactory;
    private BiConsumer<String, String> logger;

    private static Executor getThreadPoolExecutor() {
        // Holds up to 1024 waiting tasks; the pool grows past four threads only once this queue is
        // full, and then only up to ten.
        BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(1024);
        ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "SocketThread #" + mCount.getAndIncrement());
            }
        };

        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                sPoolWorkQueue, sThreadFactory);
        // Lets even the four core threads end after ten idle seconds, so an idle server keeps no
        // worker threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);

        return threadPoolExecutor;
    }

    public QueuedSocketServer(String address, int port, @NonNull ServerCommunicatorFactory serverCommunicatorFactory, BiConsumer<String, String> logger) {
        this.address = address;
        this.port = port;
        this.serverCommunicatorFactory = serverCommunicatorFactory;
        this.logger = logger;
    }

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public int getPort() {
        return this.port;
    }

    @Override
    public void start() {
        stopped = false;
        Thread socketServerThread = new SocketServerThread();
        socketServerThread.start();
    }

    /**
     * Closes the listening socket, which ends the accept loop and frees the port.
     */
    @Override
    public void stop() {
        this.stopped = true;
        close(serverSocket);
    }

    private void close(ServerSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log(TAG, e.getMessage());
        }
    }

    @Override
    public void setLogger(BiConsumer<String, String> logger) {
        this.logger = logger;
    }

    @Override
    public String getPoolStatus() {
        // ThreadPoolExecutor's toString reports its run state, pool size, active threads, queued
        // tasks and completed tasks.
        return this.executor.toString();
    }

    private class SocketServerThread extends Thread {
        public void run() {
            // This thread's own socket: closing it never touches the one a later start() makes.
            ServerSocket listening = null;
            try {
                log(TAG, String.format("binding ServerSocket to port %d", port));

                listening = serverSocket = new ServerSocket();
                // Allows binding a port whose previous socket is still in TIME_WAIT, so stop
                // followed by start can rebind at once.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(LOCALHOST, port));

                log(TAG, String.format("ServerSocket was bound to port %d", port));

                while (!stopped) {
                    // Blocks until a client connects; closing serverSocket from stop() makes this
                    // throw, which leaves the loop through the catch.
                    Socket clientSocket = serverSocket.accept();
                    clientSocket.setSoTimeout(SOCKET_OPERATION_TIMEOUT);
                    // A new communicator is requested from the factory for every accepted
                    // connection.
                    executor.execute(new ConnectionHandler(clientSocket, serverCommunicatorFactory.createServerCommunicator()));
                }
            } catch (IOException e) {
                log(TAG, e.getMessage());
            } finally {
                // Frees the port however the loop ends, also when bind or accept fails.
                close(listening);
            }
        }
    }

    /**
     * Exceptions thrown by the logger are caught here so that a failing logger cannot end the
     * accept loop or a handler.
     */
    private void log(String tag, String message) {
        if (logger != null) {
            try {
                logger.accept(tag, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a pool thread for one accepted connection and owns that socket from then on.
     */
    private class ConnectionHandler implements Runnable {
        private Socket socket;
        private ServerCommunicator communicator;

        ConnectionHandler(Socket socket, ServerCommunicator communicator) {
            this.socket = socket;
            this.communicator = communicator;
        }

        @Override
        public void run() {
            try {
                this.communicator.accept(this.socket.getInputStream(),
                        this.socket.getOutputStream());
            } catch (Exception e) {
                log(ConnectionHandler.class.getSimpleName(), e.getMessage());
            } finally {
                try {
                    // Runs whether the communicator returned or threw, so each accepted socket is
                    // closed once its exchange ends.
                    this.socket.close();
                } catch (IOException e) {
                    log(ConnectionHandler.class.getSimpleName(), e.getMessage());
                }
            }
        }
    }
}
