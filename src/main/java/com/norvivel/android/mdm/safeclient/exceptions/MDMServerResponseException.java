/*
 * Checked exception for server responses that can carry a Type, a queued flag and a wrapped
 * original exception. Each setter returns the same instance, so all three can be chained onto the
 * constructor inside one throw expression.
 */
package com.norvivel.android.mdm.safeclient.exceptions;

public class MDMServerResponseException extends Exception {

    public enum Type {Queued, ParsingError, TooSoon}
    private static final long serialVersionUID = 1L;

    public boolean getQueued() {
        return queued;
    }

    private boolean queued;
    public MDMServerResponseException setQueued(boolean queued) {
        this.queued = queued; return this;
    }

    public MDMServerResponseException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * Leaves the message null; type stays null and queued stays false until the setters run.
     */
    public MDMServerResponseException(){}

    public Type getType() {
        return type;
    }

    private Type type;

    public MDMServerResponseException setType(Type type) {
        this.type = type; return this;
    }

    public Exception getOriginalException() {
        return originalException;
    }

    private Exception originalException;
    public MDMServerResponseException setOriginalException(Exception exception) {
        this.originalException = exception; return this;
    }
}
