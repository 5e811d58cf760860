/*
 * Collects every logged message in a queue so a test can block until a message containing a given
 * text appears, and hands out free local ports.
 */
package com.fm.lib.communication;

import io.reactivex.functions.BiConsumer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A logger for the library's classes that lets a test wait, for at most 5 s, until a message is logged.
 */
public class TestLog implements BiConsumer<String, String> {
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    @Override
    public void accept(String tag, String message) {
        messages.add(String.valueOf(message));
    }

    public void await(String part) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        String message;
        // Messages that do not match are removed and dropped, so awaits must be made in the order
        // the messages are logged. For example, after 3 s of searching the poll waits at most 2 s
        // more, and a deadline already past makes it return null at once.
        while ((message = messages.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (message.contains(part)) {
                return;
            }
        }
        throw new AssertionError("not logged within 5 s: " + part);
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
