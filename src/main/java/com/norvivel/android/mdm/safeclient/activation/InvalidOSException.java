/*
 * Carries a message in its own field, read through getMsg rather than getMessage.
 */
package com.norvivel.android.mdm.safeclient.activation;

public class InvalidOSException extends Throwable {
    private final String msg;

    public InvalidOSException(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
