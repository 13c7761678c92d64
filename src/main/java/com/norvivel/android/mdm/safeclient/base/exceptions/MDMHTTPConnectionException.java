/*
 * Checked exception for a failed HTTP exchange that keeps the server's response code and message
 * beside the reason and the cause.
 */
package com.norvivel.android.mdm.safeclient.base.exceptions;

public class MDMHTTPConnectionException extends Exception{
    private static final long serialVersionUID = -5010790697430069133L;
    private final String _reason;
    private final int _responseCode;
    private final String _responseMessage;
    public MDMHTTPConnectionException(String reason, String ResponseMessage, int ResponseCode, Exception e) {
        super(reason, e);
        _reason = reason;
        _responseCode = ResponseCode;
        _responseMessage = ResponseMessage;
    }
    @Override
    public String getMessage() {
        // Builds text like reason(404) Not Found; the reason is also kept in its own field so the
        // code and message can be appended to it.
        return _reason + "(" + _responseCode + ") " + _responseMessage;
    }
}
