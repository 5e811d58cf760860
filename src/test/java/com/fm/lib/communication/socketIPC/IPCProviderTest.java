/*
 * Runs an IPCProvider whose server answers each package with the request header cloned and the
 * data text upper-cased, and whose client sends packages to it over loopback. The Before method
 * waits for the bind message so that no test sends before the server listens, and After stops the
 * server. The tests cover a round trip with multibyte text, stopping and restarting, a send to a
 * port with no listener, and a hand-written frame whose hash does not fit its data.
 */
package com.fm.lib.communication.socketIPC;

import com.fm.lib.communication.TestLog;
import com.fm.lib.communication.socketIPC.communication.ClientCommunicatorImpl;
import com.fm.lib.communication.socketIPC.communication.ServerCommunicatorImpl;
import com.fm.lib.communication.socketIPC.communication.container.IPCDataPackage;
import com.fm.lib.communication.socketIPC.communication.container.IPCHeader;
import com.fm.lib.communication.socketIPC.provider.IPCProvider;
import com.fm.lib.communication.socketIPC.utils.StreamUtils;

import io.reactivex.Observable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IPCProviderTest {
    private final TestLog log = new TestLog();
    private final IPCProvider provider = new IPCProvider();
    private int port;

    @Before
    public void startUpperCasingServer() throws Exception {
        port = TestLog.freePort();
        provider.setLogger(log);
        provider.initServer("127.0.0.1", port, () -> new ServerCommunicatorImpl(data -> {
            // Cloning the request header lets entries such as TEXT come back unchanged in the
            // reply.
            IPCDataPackage reply = new IPCDataPackage(data.getHeader().cloneHeader());
            reply.setData(data.getDataString().toUpperCase());
            return reply;
        }, log));
        provider.initClient("127.0.0.1", port, () -> new ClientCommunicatorImpl(log));
        provider.getServer().start();
        log.await("ServerSocket was bound");
    }

    @After
    public void stopServer() {
        provider.getServer().stop();
    }

    private IPCDataPackage send(String text) {
        // blockingFirst waits for the first reply, and the timeout turns a reply that never comes
        // into a failure after 5 s.
        return replies(text).timeout(5, TimeUnit.SECONDS).blockingFirst();
    }

    private Observable<IPCDataPackage> replies(String text) {
        IPCDataPackage request = new IPCDataPackage(new IPCHeader());
        request.getHeader().put("TEXT", text);
        request.setData(text);
        return provider.getClient().sendData(request);
    }

    @Test
    public void requestComesBackProcessed() {
        // The header text has more bytes than characters.
        IPCDataPackage reply = send("grüße");

        assertTrue(reply.getHeader().isSuccess());
        // The five characters of "grüße" become six, because upper-casing turns ß into SS.
        assertEquals("GRÜSSE", reply.getDataString());
        assertEquals("grüße", reply.getHeader().get("TEXT"));
    }

    @Test
    public void stopEndsListeningAndStartListensAgain() throws Exception {
        provider.getServer().stop();
        // With the server stopped, the client still emits a reply, marked as not successful,
        // instead of an error.
        assertFalse(send("closed").getHeader().isSuccess());

        provider.getServer().start();
        // The restart binds the socket again, and its bind message must be awaited before the next
        // send.
        log.await("ServerSocket was bound");
        assertEquals("OPEN", send("open").getDataString());
    }

    @Test
    public void sendWhereNothingListensNamesTheRefusal() throws Exception {
        // The port from freePort is closed again at once, so nothing listens there and the
        // connection is refused.
        provider.getClient().setPort(TestLog.freePort());

        Observable<IPCDataPackage> replies = replies("ping");
        // The reply is emitted right after this is logged; a subscriber that comes later still gets it.
        log.await("Connection refused");
        // The pause makes sure the reply has already been emitted before blockingFirst subscribes.
        Thread.sleep(100);
        IPCDataPackage reply = replies.timeout(5, TimeUnit.SECONDS).blockingFirst();

        assertFalse(reply.getHeader().isSuccess());
        assertTrue(reply.getHeader().getErrorMessage(), reply.getHeader().getErrorMessage().contains("Connection refused"));
    }

    @Test
    public void packageWithWrongHashIsAnsweredWithError() throws Exception {
        IPCHeader header = new IPCHeader();
        header.put(IPCHeader.KEY_HASH, "00000000000000000000000000000000");
        header.put(IPCHeader.KEY_SIZE, "4");
        String headerText = header.toString();

        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The read timeout makes a missing reply fail the test after 5 s instead of blocking.
            socket.setSoTimeout(5000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The frame is an int with the header length, then the header text, then the data
            // bytes, whose count of 4 matches KEY_SIZE.
            out.writeInt(headerText.length());
            out.write(headerText.getBytes("UTF-8"));
            out.write("data".getBytes("UTF-8"));
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The reply uses the same frame: an int length is read first, then the header text of
            // that length.
            IPCHeader reply = new IPCHeader(StreamUtils.readStringFromStream(in, in.readInt()));

            assertFalse(reply.isSuccess());
            assertEquals("Source hash differs from data hash!", reply.getErrorMessage());
        }
    }
}
