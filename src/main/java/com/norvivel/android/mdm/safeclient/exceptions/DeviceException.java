/*
 * Checked exception that carries only a message, with no cause and no extra state.
 */
package com.norvivel.android.mdm.safeclient.exceptions;

public class DeviceException extends Exception {
    private static final long serialVersionUID = 1L;
    public DeviceException(String errorMessage) {
        super(errorMessage);
    }
}
