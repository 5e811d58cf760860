/*
 * Holds a package's metadata as a String-to-String map that travels as text, with typed accessors
 * for the ID, HASH, TYPE, SIZE, STATUS and ERROR_MSG entries. toString writes one key=value line
 * per entry, and fromString rebuilds the map from that text; BaseCommunicator sends and reads
 * headers this way. isSuccess reads the status, and setError switches it to FAILURE.
 */
package com.fm.lib.communication.socketIPC.communication.container;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IPCHeader extends HashMap<String, String> {


    private enum Status {
        SUCCESS, FAILURE
    }

    public enum DataType {
        OBJECT, STREAM, EMPTY
    }

    public static final String KEY_ID = "ID";
    public static final String KEY_HASH = "HASH";
    public static final String KEY_TYPE = "TYPE";
    public static final String KEY_SIZE = "SIZE";
    public static final String KEY_STATUS = "STATUS";
    public static final String KEY_ERROR_MSG = "ERROR_MSG";

    public static final String TYPE_EMPTY = "EMPTY";
    public static final String TYPE_OBJECT = "OBJECT";
    public static final String TYPE_STREAM = "STREAM";
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_FAILURE = "FAILURE";

    /**
     * Holds only the entries parsed from the text; unlike the no-argument constructor, it adds no
     * default STATUS or TYPE.
     */
    public IPCHeader(String headerStr) {
        this.fromString(headerStr);
    }

    /**
     * Starts with STATUS=SUCCESS and TYPE=EMPTY; ID, HASH and SIZE stay absent until they are set.
     */
    public IPCHeader() {
        setStatus(Status.SUCCESS);
        setType(DataType.EMPTY);

    }

    public String getHash() {
        return get(KEY_HASH);
    }

    protected void setHash(String hash) {
        put(KEY_HASH, hash);
    }

    /**
     * Integer.valueOf throws NumberFormatException when ID is absent or is not a decimal integer.
     */
    public int getId() {
        return Integer.valueOf(get(KEY_ID));
    }

    public void setId(int id) {
        put(KEY_ID, String.valueOf(id));
    }

    /**
     * receiveData calls this on each incoming header, so a header without a numeric SIZE fails
     * there with NumberFormatException.
     */
    public int getDataSize() {
        return Integer.valueOf(get(KEY_SIZE));
    }

    protected void setDataSize(int size) {
        put(KEY_SIZE, String.valueOf(size));
    }

    public DataType getType() {
        // Any value other than OBJECT or STREAM, such as "FOO", reads back as EMPTY.
        switch (get(KEY_TYPE)) {
            case TYPE_OBJECT:
                return DataType.OBJECT;
            case TYPE_STREAM:
                return DataType.STREAM;
            default:
                return DataType.EMPTY;
        }
    }

    public void setType(DataType type) {

        switch (type) {
            case OBJECT:
                put(KEY_TYPE, TYPE_OBJECT);
                break;
            case STREAM:
                put(KEY_TYPE, TYPE_STREAM);
                break;
            default:
                put(KEY_TYPE, TYPE_EMPTY);
        }

    }

    private Status getStatus() {

        // Unlike getType, getStatus throws on an unrecognized value instead of falling back to a
        // default.
        switch (get(KEY_STATUS)) {
            case STATUS_SUCCESS:
                return Status.SUCCESS;

            case STATUS_FAILURE:
                return Status.FAILURE;

            default:
                throw new IllegalArgumentException(
                    String.format("getStatus - unsupported status value: %s",
                        get(KEY_STATUS))
                );
        }
    }

    public boolean isSuccess() {
        return getStatus().equals(Status.SUCCESS);
    }

    public String getErrorMessage() {
        return get(KEY_ERROR_MSG);
    }

    /**
     * Apart from the no-argument constructor, nothing in this class sets the status back to
     * SUCCESS.
     */
    public void setError(String errorMessage) {
        setStatus(Status.FAILURE);
        put(KEY_ERROR_MSG, errorMessage);
    }

    private void setStatus(Status status) {
        switch (status) {

            case SUCCESS:
                put(KEY_STATUS, Status.SUCCESS.name());
                break;

            case FAILURE:
                put(KEY_STATUS, Status.FAILURE.name());

                break;

            default:
                throw new IllegalArgumentException(
                    String.format("setStatus - unsupported status value: %s",
                        status.name())
                );
        }

    }

    public IPCHeader cloneHeader() {

        // putAll overwrites the fresh header's default STATUS and TYPE wherever this header has
        // them, so a FAILURE source stays FAILURE in the copy.
        IPCHeader result = new IPCHeader();

        result.putAll(this);

        return result;
    }


    // Serializes entries as "key=value" lines separated by '\n'
    @Override
    public String toString() {
        // Entries come out in HashMap order, and a newline goes only between entries, so two
        // entries give one line break and an empty map gives an empty string.
        StringBuffer result = new StringBuffer();
        Iterator<Map.Entry<String, String>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(String.format("%s=%s", pair.getKey(), pair.getValue()));
        }
        return result.toString();
    }

    public void fromString(String source) {
        // Existing entries are dropped first, so the map holds only what the text carries.
        this.entrySet().clear();
        String[] pairs = source.split("\\n");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            String[] keyValue = pair.split("=", 2);
            // The limit of 2 keeps any further '=' inside the value, so "ERROR_MSG=a=b" stores
            // "a=b"; lines without '=' are skipped.
            if (keyValue.length > 1) {
                this.put(keyValue[0], keyValue[1]);
            }
        }
    }

}
