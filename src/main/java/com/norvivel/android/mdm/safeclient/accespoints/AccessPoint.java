/*
 * Holds one access point: an index string, a prompt and an APNPayload. It is built either in one
 * step from a JSON cursor, or from index and prompt, after which parse fills in the payload from a
 * string.
 */
package com.norvivel.android.mdm.safeclient.accespoints;

import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;

public class AccessPoint {
    private final String id;
    private final String prompt;
    private APNPayload payload;

    public AccessPoint(String index, String prompt) {
        super();
        this.id = index;
        this.prompt = prompt;
    }

    public AccessPoint(JSONCursor js) {
        this.id = js.optString("index");
        this.prompt = js.optString("prompt");
        this.payload = new APNPayload(js);
    }

    /**
     * Returns false and keeps the previous payload when APNPayload.createInstance throws for any
     * reason.
     */
    public boolean parse(String payload) {
        try {
            this.payload = APNPayload.createInstance(payload);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null or non-numeric id makes parseInt throw, so the index becomes -1.
     */
    public int getIndex() {
        try {
            return Integer.parseInt(this.id);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        return "AccessPoint("+payload+")";
    }

    public APNPayload getPayload() {
        return payload;
    }

    public Object getPrompt() {
        return prompt;
    }
}
