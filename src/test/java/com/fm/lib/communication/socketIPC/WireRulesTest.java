/*
 * Checks three wire-level helpers: the MD5 hex string, reading a bounded number of bytes from a
 * stream, and rebuilding a header from its text.
 */
package com.fm.lib.communication.socketIPC;

import com.fm.lib.communication.socketIPC.communication.container.IPCHeader;
import com.fm.lib.communication.socketIPC.utils.MD5Hash;
import com.fm.lib.communication.socketIPC.utils.StreamUtils;

import org.junit.Test;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class WireRulesTest {

    @Test
    public void md5KeepsLeadingZeroByte() {
        // The expected hex starts with "00", so a leading zero byte must still be written as two
        // digits.
        assertEquals("006f52e9102a8d3be2fe5614f42ba989", MD5Hash.getHashStr("168".getBytes()));
    }

    @Test
    public void readBytesStopsAtLimit() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream("abcdef".getBytes());

        assertArrayEquals("abc".getBytes(), StreamUtils.readBytesFromStream(in, 3));
        // Reading the next byte gives 'd', which shows the helper consumed exactly three bytes and
        // no more.
        assertEquals('d', in.read());
    }

    @Test
    public void headerSurvivesItsText() {
        IPCHeader header = new IPCHeader();
        header.setId(7);
        header.setError("failed");
        header.put("CLIENT_PORT", "4000");

        // assertEquals compares with IPCHeader's equals, so the id, the error and the added entry
        // must all come back from toString.
        assertEquals(header, new IPCHeader(header.toString()));
    }
}
