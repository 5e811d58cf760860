/*
 * Reads a stream into memory in chunks of at most 4096 bytes, stopping at a byte limit or at end
 * of stream, and can decode the result as UTF-8.
 */
package com.fm.lib.communication.socketIPC.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {


    /**
     * bytesCount counts bytes, not characters; fewer are read if the stream ends first.
     */
    public static String readStringFromStream(InputStream is, int bytesCount) throws IOException {
        return new String(
                readBytesFromStream(is, bytesCount),
                "UTF-8"
        );
    }


    /**
     * Integer.MAX_VALUE acts as no limit, so reading stops only at end of stream.
     */
    public static byte[] readBytesFromStream(InputStream is) throws IOException {
        return readBytesFromStream(is, Integer.MAX_VALUE);
    }


    public static byte[] readBytesFromStream(InputStream is, int limit) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int totalReadLength = 0;
            int bufferSize = 0;
            byte[] buffer = null;

            while (true) {
                // reallocate the buffer only when the remaining limit changes its size
                if (buffer == null || bufferSize != Math.min(limit - totalReadLength, 0x1000)) {
                    // With limit 5000, the first buffer holds 4096 bytes. After those are read,
                    // 904 remain, so a 904-byte buffer replaces it; at zero remaining the loop
                    // ends, and a limit of zero or less gives an empty array.
                    bufferSize = Math.min(limit - totalReadLength, 0x1000);
                    if (bufferSize <= 0) {
                        break;
                    }
                    buffer = new byte[bufferSize];
                }
                int readLength = is.read(buffer);
                if (readLength > 0) {
                    bos.write(buffer, 0, readLength);
                    totalReadLength += readLength;
                    continue;
                }
                if (readLength == -1) {
                    break;
                }
            }
        } finally {
            bos.flush();
            bos.close();
        }

        return bos.toByteArray();
    }
}
