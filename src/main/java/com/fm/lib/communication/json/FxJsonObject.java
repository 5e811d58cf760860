package com.fm.lib.communication.json;

import com.fm.jsonlib.JSONException;

import org.json.JSONObject;

/**
 * A JSON object of string entries; reading and writing the text is handed on to org.json.
 */
public class FxJsonObject {

    private final JSONObject json;

    public FxJsonObject() {
        json = new JSONObject();
    }

    /**
     * Throws JSONException when the source is not JSON object text.
     */
    public FxJsonObject(String source) throws JSONException {
        try {
            json = new JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public void put(String key, String value) {
        json.put(key, value);
    }

    /**
     * Returns null where the key has no entry.
     */
    public String getString(String key) {
        return json.optString(key, null);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
