/*
 * Contract for a socket server: set its endpoint and logger, start and stop listening, and report
 * its worker pool's status.
 */
package com.fm.lib.communication.socketIPC.server;

import io.reactivex.functions.BiConsumer;

public interface SocketServer {

    void setAddress(String address);
    String getAddress();

    void setPort(int port);
    int getPort();

    void start();
    void stop();

    void setLogger(BiConsumer<String, String> logger);

    String getPoolStatus();
}
