/*
 * Immutable outcome of applying one policy field. It is turned into JSON with "field", "type" and,
 * when an exception was given, that exception's toString under "exception".
 */
package com.norvivel.android.mdm.safeclient.enterprise;

import org.json.JSONException;
import org.json.JSONObject;

class PolicyResult {

    public enum Type {
        Success,
        ErrorRequiresLollipop,
        Error
    };

    private final String field;
    private final Throwable exception;
    private final Type type;

    public PolicyResult(String field, PolicyResult.Type type, Throwable exception) {
        this.field = field;
        this.type = type;
        this.exception = exception;
    }

    /**
     * Leaves exception null, so toJSON omits the "exception" key.
     */
    public PolicyResult(String field, PolicyResult.Type type) {
        this.field = field;
        this.type = type;
        this.exception = null;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("field", this.field);
        result.put("type", this.type);
        if ( exception != null )
        {
            result.put("exception", this.exception.toString());
        }
        return result;
    }
}
