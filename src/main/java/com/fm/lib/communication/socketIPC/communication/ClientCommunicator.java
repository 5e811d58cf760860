/*
 * Client side of one exchange: setData stores the package to send, and apply runs the exchange
 * over a stream pair and returns the reply.
 */
package com.fm.lib.communication.socketIPC.communication;

import com.fm.lib.communication.socketIPC.communication.container.IPCDataPackage;

import io.reactivex.functions.BiFunction;

import java.io.InputStream;
import java.io.OutputStream;

public interface ClientCommunicator
    extends BiFunction<InputStream, OutputStream, IPCDataPackage> {

    void setData(IPCDataPackage data);
}
