/*
 * Pairs a header with an optional byte payload and keeps the header's HASH and SIZE in step with
 * it. Senders call recalcHashAndSize before writing, and receivers call validateHash after
 * reading; both compare MD5Hash strings.
 */
package com.fm.lib.communication.socketIPC.communication.container;

import com.fm.lib.communication.socketIPC.utils.MD5Hash;

import io.reactivex.annotations.NonNull;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;

public class IPCDataPackage {

    private final static String NULL = "NULL";
    /**
     * A null payload is hashed as these four bytes, so a package with no data still carries a HASH
     * that can be compared.
     */
    private final static String NULL_HASH = MD5Hash.getHashStr(NULL.getBytes());

    private final IPCHeader header;
    private byte[] data;

    public IPCDataPackage(@NonNull IPCHeader header) {
        this.header = header;
        this.data = null;
    }

    public void recalcHashAndSize() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        if (data != null) {
            header.setHash(MD5Hash.getHashStr(data));
            header.setDataSize(data.length);
        } else {
            // With no payload the header still gets HASH and SIZE, so the receiver reads SIZE 0
            // and skips the payload.
            header.setHash(NULL_HASH);
            header.setDataSize(0);
        }

    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Strings are stored as UTF-8 bytes, the same charset getDataString decodes with; a null
     * string clears the payload.
     */
    public void setData(String data) throws RuntimeException {
        if (data == null) {
            this.data = null;
        } else {
            try {
                this.data = data.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public IPCHeader getHeader() {
        return header;
    }

    public byte[] getData() {
        return data;
    }

    public String getDataString() {
        if (data == null) {
            return null;
        } else {
            return new String(data, Charset.forName("UTF-8"));
        }
    }


    public boolean validateHash() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        if (data != null) {
            // Compares the sender's HASH entry with a hash computed here over the bytes that were
            // received.
            return header.getHash().equals(MD5Hash.getHashStr(data));
        } else {
            return header.getHash().equals(NULL_HASH);
        }

    }

}
