/*
 * Holds only a logging tag and declares no methods.
 */
package com.norvivel.android.mdm.safeclient.daemon;

import com.norvivel.android.mdm.safeclient.base.Constants;

class FirebaseHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "FH";
}
