package com.norvivel.android.mdm.safeclient.base.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON document as kept in the encrypted store. The row fields (_id, _key, _status, _created_at,
 * _updated_at) are not part of the JSON text; NoSQLObject.toJSONCursor() fills them when a row is
 * read, and the store writes _status back on upsert/update.
 */
public class JSONCursor extends JSONObject {

    public long _id;
    public String _key;
    public int _status;
    public long _created_at;
    public long _updated_at;

    public JSONCursor() {
        super();
    }

    public JSONCursor(String json) throws JSONException {
        super(json);
    }

    /**
     * Wraps an array as {"value": [...]}, the form readers of stored lists expect
     * (optJSONArray("value")). A null array gives null.
     */
    public static JSONCursor fromArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        JSONCursor cursor = new JSONCursor();
        try {
            cursor.put("value", array);
        } catch (JSONException e) {
            // "value" is a valid name and an array is a valid value
        }
        return cursor;
    }
}
