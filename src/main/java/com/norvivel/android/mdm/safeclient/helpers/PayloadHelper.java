/*
 * Parses a JSON message from the server and either runs it at once as a notification command or
 * pushes its "content" object to MDMWrapper as a named document.
 */
package com.norvivel.android.mdm.safeclient.helpers;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.ServerNotificationHelper;
import com.norvivel.android.mdm.safeclient.filecommands.DocumentResult;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import org.json.JSONObject;

public class PayloadHelper {
    private final static String
            TAG = Constants.TAG_PREFFIX + "PYLH";

    public static DocumentResult processJsonPayload(
            MDMWrapper safeMDMWrapper, String inMessage
    ) {
        try {
            JSONObject t = new JSONObject(inMessage);

            // A message with "type" but no "content" runs synchronously and returns null, which is
            // the same result a failure gives.
            if ((!t.has("content")) && t.has("type")) {
                AppLog.w(TAG, "Executing in fire and forget mode");
                ServerNotificationHelper.executeInSameThread(t);
                return null;
            }
            String name = t.optString("name");
            // Throws if "content" is missing or is not an object, which lands in the catch and
            // yields null; a missing "name" becomes an empty string.
            String content = t.getJSONObject("content").toString();
            DocumentResult r = safeMDMWrapper.pushDocument(name, 0L, new StringBuffer(content));
            return r;
        } catch (Throwable t) {
            AppLog.w(TAG, "Invalid payload starting by { => " + inMessage);
            AppLog.e(TAG, "Error:" + t.getMessage(), t);
        }
        return null;
    }
}
