package com.norvivel.android.mdm.safeclient.base.web;

/**
 * A status and its body, kept whatever the status was.
 */
public class HttpResonse {
    private final int responseCode;
    private final byte[] data;

    public HttpResonse(int responseCode, byte[] data) {
        this.responseCode = responseCode;
        this.data = data;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getData() {
        return data;
    }
}
