/*
 * Lets callers obtain server communicators without naming an implementation.
 */
package com.fm.lib.communication.socketIPC.communication;

public interface ServerCommunicatorFactory {
    ServerCommunicator createServerCommunicator();
}
