package com.fm.lib.communication.socketIPC;

import com.fm.lib.communication.TestLog;
import com.fm.lib.communication.socketIPC.communication.ClientCommunicatorImpl;
import com.fm.lib.communication.socketIPC.communication.ServerCommunicatorImpl;
import com.fm.lib.communication.socketIPC.communication.container.IPCDataPackage;
import com.fm.lib.communication.socketIPC.communication.container.IPCHeader;
import com.fm.lib.communication.socketIPC.provider.IPCProvider;
import com.fm.lib.communication.socketIPC.utils.StreamUtils;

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
            IPCDataPackage reply = new IPCDataPackage(new IPCHeader());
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
        IPCDataPackage request = new IPCDataPackage(new IPCHeader());
        request.setData(text);
        return provider.getClient().sendData(request).timeout(5, TimeUnit.SECONDS).blockingFirst();
    }

    @Test
    public void requestComesBackProcessed() {
        IPCDataPackage reply = send("ping");

        assertTrue(reply.getHeader().isSuccess());
        assertEquals("PING", reply.getDataString());
    }

    @Test
    public void stopEndsListeningAndStartListensAgain() throws Exception {
        provider.getServer().stop();
        assertFalse(send("closed").getHeader().isSuccess());

        provider.getServer().start();
        log.await("ServerSocket was bound");
        assertEquals("OPEN", send("open").getDataString());
    }

    @Test
    public void sendWhereNothingListensNamesTheRefusal() throws Exception {
        provider.getClient().setPort(TestLog.freePort());

        IPCDataPackage reply = send("ping");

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
            socket.setSoTimeout(5000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(headerText.length());
            out.write(headerText.getBytes("UTF-8"));
            out.write("data".getBytes("UTF-8"));
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            IPCHeader reply = new IPCHeader(StreamUtils.readStringFromStream(in, in.readInt()));

            assertFalse(reply.isSuccess());
            assertEquals("Source hash differs from data hash!", reply.getErrorMessage());
        }
    }
}
