/*
 * A checked exception whose no-argument constructor always sets the message "NoKnoxContainer".
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

public class NoKnoxContainerException extends Exception {
    public NoKnoxContainerException() {
        super("NoKnoxContainer");
    }

    private static final long serialVersionUID = -4465586094997037902L;
}
