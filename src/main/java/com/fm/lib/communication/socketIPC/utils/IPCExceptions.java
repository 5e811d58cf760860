/*
 * Groups two checked exceptions: one with a fixed message for a failed hash check on a data
 * package, one carrying the caller's message for a bad header.
 */
package com.fm.lib.communication.socketIPC.utils;

public class IPCExceptions {

    public static class IPCValidateHashException extends Exception {
        public IPCValidateHashException() {
            super("Invalid hash sum, data package is corrupted.");
        }
    }

    public static class IPCInvalidHeaderException extends Exception {
        public IPCInvalidHeaderException(String message) {
            super(message);
        }
    }
}
