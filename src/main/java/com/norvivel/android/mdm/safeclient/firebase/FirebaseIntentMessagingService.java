/*
 * Receives Firebase Cloud Messaging callbacks for the device-management client. A new registration
 * token is handed to FCM.store, and data messages are turned into server notifications. Each
 * callback first calls ApplicationContext.reinit, so shared app state is ready before any helper
 * runs. A message whose body begins with "@{" is parsed and run synchronously by
 * ServerNotificationHelper.executeInSameThread. Any other data message is wrapped as a {body,
 * type} JSON object and passed to ServerNotificationHelper.process.
 */
package com.norvivel.android.mdm.safeclient.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.ServerNotificationHelper;
import com.norvivel.android.mdm.safeclient.main.FCM;

import org.json.JSONObject;

public class FirebaseIntentMessagingService extends FirebaseMessagingService {
    private static final String TAG = Constants.TAG_PREFFIX+"FCMS";

    @Override
    public void onNewToken(String s) {
        // Runs first in both callbacks so that the helpers called afterwards find the application
        // context set up.
        ApplicationContext.reinit();
        super.onNewToken(s);
        FCM.trace("onNewToken [BEGIN]");
        FCM.store(s);
        FCM.trace("onNewToken [END]");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        ApplicationContext.reinit();
        // Start time for the duration logged in the finally block, which runs on every exit path,
        // including the early returns below.
        long t0 =  System.currentTimeMillis();
        try {
            AppLog.w(TAG,"FCM onMessageReceived [BEGIN]");
            if (message.getData().size() > 0) {
                JSONObject r = new JSONObject();
                String body = message.getData().get("body");
                r.put("body", body);
                String type = message.getData().get("type");
                r.put("type", type);
                if (body != null) {
                    try {
                        // Example: the body "@{"cmd":1}" is cut by substring(1) to "{"cmd":1}" and
                        // executed here; the return skips process but still reaches the finally
                        // log. Malformed JSON lands in the inner catch, which logs and also
                        // returns, so such a body never falls through to process.
                        if  (body.startsWith("@{")) {
                            AppLog.w(TAG, "FCM onMessageReceived - Execute in the same thread");
                            ServerNotificationHelper.executeInSameThread(
                                    new JSONObject(body.substring(1)));
                            return;
                        }
                    }
                    catch (Throwable e)
                    {
                        AppLog.e(TAG, "FCM onMessageReceived [ERROR] " + e.getMessage(), e);
                        return;
                    }
                }
                // Reached when body is null or lacks the "@{" prefix; a null body or type was put
                // into r as null, so r has no such key.
                ServerNotificationHelper.process(r, type, this);
            }
            else
            {
                AppLog.i(TAG,"FCM onMessageReceived - empty size");
            }
        }
        catch (Throwable e)
        {
            AppLog.e(TAG, "FCM onMessageReceived [ERROR] + " + e.getMessage(), e);
        }
        finally {
            long t1 = System.currentTimeMillis();
            AppLog.w(TAG, "FCM onMessageReceived [END] " + (t1 - t0) + " ms");
        }
    }
}
