/*
 * Handles one request on the server. The incoming package is checked against its hash and passed
 * to the processor, and the processor's result is written back. A hash mismatch gets an error
 * reply, and then the exception is thrown.
 */
package com.fm.lib.communication.socketIPC.communication;

import com.fm.lib.communication.socketIPC.communication.container.IPCDataPackage;
import com.fm.lib.communication.socketIPC.utils.IPCExceptions;

import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Function;

import java.io.InputStream;
import java.io.OutputStream;

public class ServerCommunicatorImpl extends BaseCommunicator implements
    ServerCommunicator {

    private static final String TAG = ServerCommunicatorImpl.class.getSimpleName();
    /**
     * Maps each valid request to its reply; if it throws, the exception leaves accept and no reply
     * is written.
     */
    private Function<IPCDataPackage, IPCDataPackage> dataProcessor;
    public ServerCommunicatorImpl(Function<IPCDataPackage, IPCDataPackage> dataProcessor, BiConsumer<String, String> logger ) {
        super(logger);

        this.dataProcessor = dataProcessor;
    }

    @Override
    public void accept(InputStream inputStream, OutputStream outputStream)
        throws Exception {

        IPCDataPackage data = receiveData(inputStream);
        if (data.validateHash()) {

            IPCDataPackage outData = dataProcessor.apply(data);

            // No reply is sent when the processor returns null
            if(outData != null) {
                sendData(outputStream, outData);
            }
        } else {
            // The clone keeps the request's keys, such as ID, in the reply; sendData then sets
            // HASH to the null-payload hash and SIZE to 0, because no payload is set.
            IPCDataPackage dataResult = new IPCDataPackage(data.getHeader().cloneHeader());
            dataResult.getHeader().setError("Source hash differs from data hash!");

            // The error reply is written before the throw, so the client's receiveData gets a
            // response.
            sendData(outputStream, dataResult);
            throw new IPCExceptions.IPCValidateHashException();
        }

    }
}
