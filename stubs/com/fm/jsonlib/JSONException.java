// Stand-in for com.fm.jsonlib.JSONException, from a library of the same maker that no registry
// serves: only what this project uses. Unchecked, as Event's constructor calls Params(String)
// without declaring it.
package com.fm.jsonlib;

public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }
}
