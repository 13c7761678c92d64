/*
 * Checked exception holding just the message passed in, with no extra state.
 */
package com.norvivel.android.mdm.safeclient.base.exceptions.io;

public class WriteNotAllowedException extends Exception {
    private static final long serialVersionUID = -6060405120994702959L;

    public WriteNotAllowedException(String msg) {
        super(msg);
    }
}
