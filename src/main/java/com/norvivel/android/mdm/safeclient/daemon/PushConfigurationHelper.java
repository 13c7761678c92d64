/*
 * Resets the queued push token, its expiration and the queued async response on the shared
 * MDMWrapper whenever a push configuration change is reported.
 */
package com.norvivel.android.mdm.safeclient.daemon;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

public class PushConfigurationHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "PCH";

    /**
     * Neither db nor change is read; the reset is the same whatever changed.
     */
    public static void update(ThreadSafeEncryptedNoSQLStorage db, String change) {
        AppLog.i(TAG, "Detected push configuration change. Clearing queued token");

        MDMWrapper.getInstance().setQueuedToken(null);
        MDMWrapper.getInstance().setQueuedTokenExpiration(0);
        MDMWrapper.getInstance().setQueuedAsyncResponse(0);

    }
}
