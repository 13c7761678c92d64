/*
 * Holds an empty hook, so calling reactOnSuccessfulFirstConnection has no effect.
 */
package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.base.Constants;

class InitialPolicyHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "IPH";

    public static void reactOnSuccessfulFirstConnection() {
    }
}
