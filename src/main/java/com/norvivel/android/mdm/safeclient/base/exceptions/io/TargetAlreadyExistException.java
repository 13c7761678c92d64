/*
 * Checked exception that only carries a caller-supplied message and adds no fields of its own.
 */
package com.norvivel.android.mdm.safeclient.base.exceptions.io;

public class TargetAlreadyExistException extends Exception {
    private static final long serialVersionUID = 8567734729789600882L;

    public TargetAlreadyExistException(String msg) {
        super(msg);
    }
}
