/*
 * Server side of one exchange: it reads a request and writes any reply over a stream pair.
 */
package com.fm.lib.communication.socketIPC.communication;

import io.reactivex.functions.BiConsumer;

import java.io.InputStream;
import java.io.OutputStream;

public interface ServerCommunicator
    extends BiConsumer<InputStream, OutputStream> {

}
