/*
 * Turns on Firebase Messaging auto-initialisation and returns a status JSON string with the
 * outcome.
 */
package com.norvivel.android.mdm.safeclient.documents;

import com.google.firebase.messaging.FirebaseMessaging;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import org.json.JSONException;
import org.json.JSONObject;

class PushCommandActivation {
    /**
     * Always 0. Document sets its own error code to 0 for push-notification in any case.
     */
    final int errorCode = 0;
    private static final String TAG = Constants.TAG_PREFFIX + "PCACT";
    private final JSONObject results;

    public PushCommandActivation(MDMWrapper wrapper, JSONObject config) {
        results = new JSONObject();
    }

    public String execute() {

        try {
            // Success is written before the call. If setAutoInitEnabled throws, the catch replaces
            // it with error and the exception text.
            results.put("status", "success");
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        } catch (Throwable ex) {
            AppLog.w(TAG, ex.getMessage(), ex);
            try {
                results.put("status", "error");
                results.put("message", ex.toString());
            } catch (JSONException ignored) {
            }
        }
        return this.results.toString();
    }
}
