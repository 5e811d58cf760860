/*
 * A JSONObject subtype whose string constructor parses JSON and throws JSONException on malformed
 * input.
 */
package com.fm.lib.communication.eventbus;

import org.json.JSONException;
import org.json.JSONObject;

public class Params extends JSONObject {

    public Params () {
        super ();
    }

    public Params (String source) throws JSONException {
        super (source);
    }

}
