/*
 * A checked exception with no constructor of its own, so it carries no message.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

public class SafeInstallationFailedException extends Exception {
    private static final long serialVersionUID = 1L;
}
