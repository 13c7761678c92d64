/*
 * Saves a newly issued push token and, when the stored server version is new enough, posts it
 * straight to the mobile service endpoint as a setFirebaseToken action. The token is written to
 * storage before the version check, so a skipped or failed upload still leaves it stored. If the
 * upload fails, the code forces a connection tagged as a token refresh instead of dropping the
 * event.
 */
package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.base.tools.WebServicesHelper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONObject;

public class FCM {
    private final static String TAG = Constants.TAG_PREFFIX + "FCM";

    public static void trace(String t) {
        AppLog.everywhere(AppLog.Type.WARN, TAG, "[FCM] " + t, null);
    }

    public static void store(String t) {
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        db.setString(Constants.Keys.FCM_Token.toString(), t);
        String version = db.getString(Constants.Keys.ServerVersion.toString(), "0");
        // Versions are compared component by component as numbers: versions from "5.43.03"
        // upward pass. The stored default "0" is excluded separately.
        if (StringHelper.compareVersions(version, "5.43.03") >= 0 && !StringHelper.equals(version, "0")) {
            trace("New server (" + version + "). Attempting direct notification");
            try {
                JSONObject doc = new JSONObject();
                doc.put("action", "setFirebaseToken");
                // The token is sent with an fcm|success| prefix, so the token abc becomes
                // fcm|success|abc.
                doc.put("newToken", "fcm|success|" + t);
                WebServicesHelper.postInternal(WebServicesHelper.getMobileServiceEndPoint(), doc.toString());
                // Verbose builds log the whole request body, token included; other builds log only
                // the outcome.
                if (Release.VERBOSE)
                    trace("Token uploaded OK (" + doc + ")");
                else
                    trace("Token uploaded OK");
            } catch (Throwable e) {
                // Any Throwable from building or posting the request lands here, so errors in JSON
                // assembly also trigger the forced connection below.
                trace("Token upload failed:" + e.getMessage());
                AppLog.e(TAG, e.getMessage(), e);
                MDMWrapper.forceConnection(ApplicationContext.getContext(), PeriodicScheduler.Source.OnTokenRefreshed, false);
            }
        }
    }

}
