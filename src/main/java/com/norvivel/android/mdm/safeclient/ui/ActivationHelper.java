/*
 * Detects whether the activation URL differs from the last one stored in encrypted storage, and
 * stores the new URL when it does.
 */
package com.norvivel.android.mdm.safeclient.ui;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

public class ActivationHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "AH";

    /**
     * Returns true and saves the URL whenever it differs from the stored one, which defaults to
     * "". A first call with "u" returns true, and a second call with "u" returns false. A null
     * argument never equals the stored string, so it always counts as a change.
     */
    public static boolean hasActivationChanged(String activationURL) {
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        {
            /* URL CHANGE? */
            String oldActivationURL = db.getString(Constants.Keys.ActivationURL.toString(), "");
            if (!oldActivationURL.equals(activationURL)) {
                AppLog.i(TAG, "New activation URL detected");
                db.setString(Constants.Keys.ActivationURL.toString(), activationURL);
                return true;
            }
        }
        return false;
    }
}
