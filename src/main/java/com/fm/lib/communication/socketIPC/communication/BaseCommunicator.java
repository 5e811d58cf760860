/*
 * Frames IPC packages on a byte stream and reads them back for both the client and server
 * communicators. sendData refreshes the package's hash and size, then writes a four-byte header
 * length, the header text and the payload. receiveData reads the header through receiveHeader,
 * then reads as many payload bytes as the header's SIZE names.
 */
package com.fm.lib.communication.socketIPC.communication;

import com.fm.lib.communication.socketIPC.communication.container.IPCDataPackage;
import com.fm.lib.communication.socketIPC.communication.container.IPCHeader;
import com.fm.lib.communication.socketIPC.utils.IPCExceptions;
import com.fm.lib.communication.socketIPC.utils.StreamUtils;

import io.reactivex.functions.BiConsumer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

public class BaseCommunicator {

    private static final String TAG = BaseCommunicator.class.getSimpleName();
    /**
     * May be null, in which case log does nothing.
     */
    protected BiConsumer<String, String> logger;

    public BaseCommunicator(BiConsumer<String, String> logger) {
        this.logger = logger;
    }

    protected void sendData(OutputStream outputStream, IPCDataPackage data) throws
        IOException, NoSuchAlgorithmException {

        // This must run before the header is serialized, because the receiver reads exactly SIZE
        // bytes after the header; a 5-byte payload gives SIZE=5.
        data.recalcHashAndSize();

        DataOutputStream dout = new DataOutputStream(outputStream);
        String headerStr = data.getHeader().toString();

        // Wire format: header length in bytes, header text in UTF-8, then the raw payload
        byte[] headerBytes = headerStr.getBytes("UTF-8");
        // DataOutputStream writes this int big-endian in four bytes, which is what readInt in
        // receiveHeader expects.
        dout.writeInt(headerBytes.length);
        dout.write(headerBytes);

        if (data.getData() != null) {
            dout.write(data.getData());
        }

        dout.flush();
    }

    protected IPCDataPackage receiveData(InputStream inputStream)
        throws IOException, IPCExceptions.IPCInvalidHeaderException {

        IPCHeader header = receiveHeader(inputStream);
        IPCDataPackage result = new IPCDataPackage(header);
        // With SIZE 0 nothing more is read, and the package keeps a null payload.
        if (header.getDataSize() > 0) {
            result.setData(StreamUtils.readBytesFromStream(inputStream, header.getDataSize()));
        }

        return result;
    }

    protected IPCHeader receiveHeader(InputStream inputStream)
        throws IOException, IPCExceptions.IPCInvalidHeaderException {

        // DataInputStream adds no buffering, so reading on from the raw stream after readInt loses
        // no bytes.
        DataInputStream in = new DataInputStream(inputStream);
        int size = in.readInt();

        // A zero or negative length is rejected before any header text is read.
        if (size > 0) {
            String headerStr = StreamUtils.readStringFromStream(inputStream, size);
            return new IPCHeader(headerStr);
        } else {
            throw new IPCExceptions.IPCInvalidHeaderException(String.format("Header size is abnormal: %d!", size));
        }

    }

    protected void log(String tag, String message) {
        if (logger != null) {
            // If the logger fails, its stack trace goes to stderr and the exchange goes on.
            try {
                logger.accept(tag, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
