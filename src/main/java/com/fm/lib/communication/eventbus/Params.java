package com.fm.lib.communication.eventbus;

import com.fm.jsonlib.JSONException;
import com.fm.lib.communication.json.FxJsonObject;

/**
 * A JSON object used as an event payload; Event keeps its name among these entries.
 */
public class Params extends FxJsonObject {

    public Params () {
        super ();
    }

    public Params (String source) throws JSONException {
        super (source);
    }

}
