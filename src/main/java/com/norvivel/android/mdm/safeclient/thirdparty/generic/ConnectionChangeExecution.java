/*
 * Holds the result of one policy run: the time it was created, in seconds as
 * ConnectionChangePolicy passes it, and the error code, where -1 marks a run that threw; the
 * private setters are used only by the constructor.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.generic;

class ConnectionChangeExecution {

    private long createdAt;
    private int errorCode;

    public ConnectionChangeExecution(long createdAt, int errorCode) {
        this.setCreatedAt(createdAt);
        this.setErrorCode(errorCode);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    private void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
