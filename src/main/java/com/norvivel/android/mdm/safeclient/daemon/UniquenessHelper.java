/*
 * Declares a package-private class whose only method, check, has an empty body.
 */
package com.norvivel.android.mdm.safeclient.daemon;

class UniquenessHelper {

    public static void check() {
    }
}
