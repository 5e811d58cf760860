/*
 * Runs one request-reply round trip for a client. The package given to setData is written to the
 * output stream, the reply is read from the input stream, and the reply is returned only if its
 * hash matches its payload.
 */
package com.fm.lib.communication.socketIPC.communication;

import com.fm.lib.communication.socketIPC.communication.container.IPCDataPackage;
import com.fm.lib.communication.socketIPC.utils.IPCExceptions;

import io.reactivex.functions.BiConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

public class ClientCommunicatorImpl extends BaseCommunicator
    implements ClientCommunicator {

    private static final String TAG = ClientCommunicatorImpl.class.getSimpleName();
    /**
     * This field is kept after apply, so a later apply sends the same package again; each sendData
     * rewrites its header's HASH and SIZE.
     */
    private IPCDataPackage data;

    public ClientCommunicatorImpl(BiConsumer<String, String> logger) {
        super(logger);
    }

    public IPCDataPackage getData() {
        return data;
    }

    @Override
    public void setData(IPCDataPackage data) {
        // Because null is rejected here, apply fails on a missing package only when setData was
        // never called.
        if (data == null) {
            throw new IllegalArgumentException( TAG  +   " - data is null");
        } else {
            this.data = data;
        }
    }

    @Override
    public IPCDataPackage apply(InputStream inputStream, OutputStream outputStream)
        throws IPCExceptions.IPCValidateHashException, IOException,
        IPCExceptions.IPCInvalidHeaderException, NoSuchAlgorithmException {

        if (data == null) {
            throw new NullPointerException( TAG  +   " - data is null");
        }

        try {
            sendData(outputStream, data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        IPCDataPackage result = receiveData(inputStream);
        // Only the reply's hash is checked here; its STATUS entry is left for the caller to read.
        if (!result.validateHash()) {
            throw new IPCExceptions.IPCValidateHashException();
        } else {
            return result;
        }


    }
}
