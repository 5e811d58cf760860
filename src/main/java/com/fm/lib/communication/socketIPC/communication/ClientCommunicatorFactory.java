/*
 * Lets callers obtain client communicators without naming an implementation.
 */
package com.fm.lib.communication.socketIPC.communication;

public interface ClientCommunicatorFactory {
    ClientCommunicator createClientCommunicator();
}
