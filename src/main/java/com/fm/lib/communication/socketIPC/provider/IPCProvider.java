/*
 * Holds at most one socket server and one socket client, each created on its first init call and
 * reused afterward. A later initServer or initClient only changes the existing object's address
 * and port, so the factory passed on that call is ignored. The logger set here goes into objects
 * created later through their constructors, and into objects that already exist through their
 * setLogger. This means setLogger and the init methods can be called in any order. Nothing here
 * starts the server; callers do that through getServer().
 */
package com.fm.lib.communication.socketIPC.provider;

import com.fm.lib.communication.socketIPC.client.SocketClient;
import com.fm.lib.communication.socketIPC.client.SocketDataSender;
import com.fm.lib.communication.socketIPC.communication.ClientCommunicatorFactory;
import com.fm.lib.communication.socketIPC.communication.ServerCommunicatorFactory;
import com.fm.lib.communication.socketIPC.server.QueuedSocketServer;
import com.fm.lib.communication.socketIPC.server.SocketServer;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiConsumer;

public class IPCProvider {

     /*
     * Works via sockets
     */

    private SocketServer server = null;
    private SocketClient client = null;
    /**
     * Null means no logging; it is passed on as it is, and the server skips logging while it is
     * null.
     */
    private BiConsumer<String, String> logger = null;

    public BiConsumer<String, String> getLogger() {
        return logger;
    }

    public void setLogger(BiConsumer<String, String> logger) {
        this.logger = logger;

        if (server != null) {
            server.setLogger(logger);
        }

        if (client != null) {
            client.setLogger(logger);
        }
    }

    public SocketServer getServer() {
        return server;
    }

    public SocketClient getClient() {
        return client;
    }

    public boolean clientInitialized() {
        return client != null;
    }

    public boolean serverInitialized() {
        return server != null;
    }

    public void initServer(@NonNull String address, @NonNull int port,
                              @NonNull ServerCommunicatorFactory serverCommunicatorFactory) {
        if (server == null) {
            server = new QueuedSocketServer(address, port, serverCommunicatorFactory, logger);
        } else {
            server.setAddress(address);
            server.setPort(port);
        }
    }

    public void initClient(@NonNull String address, @NonNull int port,
                              @NonNull ClientCommunicatorFactory clientCommunicatorFactory) {

        if (client == null) {
            client = new SocketDataSender(address, port, clientCommunicatorFactory, logger);
        } else {
            client.setAddress(address);
            client.setPort(port);
        }
    }

}
