/*
 * Throwable whose text lives in its own field and is read with getMsg(); getMessage() stays null.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.afw;

public class MessageException extends Throwable {
    private final String msg;

    public MessageException(String m) {
        msg = m;
    }

    public String getMsg() {
        return msg;
    }
}
