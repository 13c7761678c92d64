package com.norvivel.android.mdm.safeclient.base.web;

/**
 * An HTTP status the client does not accept. The status is kept so that the caller can log it and
 * turn it into the result code reported for a file command.
 */
public class HttpErrorException extends Exception {
    private static final long serialVersionUID = 4512380213374625107L;

    private final int responseCode;

    public HttpErrorException(int responseCode) {
        super("HTTP error " + responseCode);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String buildMessage() {
        if (responseCode == 404 || responseCode == 410) {
            return "Not found on the server";
        }
        if (responseCode >= 500) {
            return "Server error";
        }
        return "HTTP request FAILED";
    }

    /**
     * A resource the server does not have is reported as a missing file (411001); any other status
     * is the general failure 411002.
     */
    public int translateToMDMErrorCode() {
        if (responseCode == 404 || responseCode == 410) {
            return 411001;
        }
        return 411002;
    }
}
