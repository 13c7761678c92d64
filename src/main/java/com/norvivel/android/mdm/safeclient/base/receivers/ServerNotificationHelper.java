package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.daemon.PushNotificationHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import org.json.JSONObject;

/**
 * Routes a server notification (push data {body, type}, or a {type, ...} command) by its type:
 * commands for the service pass go to pushCommands, the rest run on the calling thread.
 * Types: PushDisplayNotification and PushSMS (queued), connect (force a connection),
 * asyncResponse (the queued answer is ready: fetch it now), callingHome and ping (service.php).
 */
public class ServerNotificationHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "SNH";

    public static void process(JSONObject message, String type, Context context) {
        if (type == null) {
            type = message.optString("type", "");
        }
        AppLog.i(TAG, "Push of type " + type);
        if ("PushDisplayNotification".equals(type) || "PushSMS".equals(type)) {
            PushNotificationHelper.storeReceivedCommand(message, context, true);
        } else {
            executeInSameThreadWithContext(message, context);
        }
    }

    public static void executeInSameThread(JSONObject command) {
        executeInSameThreadWithContext(command, ApplicationContext.getContext());
    }

    /**
     * Returns {type, status ("success"/"error"), message?}.
     */
    public static JSONObject executeInSameThreadWithContext(JSONObject command, Context context) {
        JSONObject outcome = new JSONObject();
        String type = command.optString("type", "");
        try {
            outcome.put("type", type);
            switch (type) {
                case "PushDisplayNotification":
                case "PushSMS":
                    PushNotificationHelper.storeReceivedCommand(command, context, true);
                    break;
                case "connect":
                    MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnPush, false);
                    break;
                case "asyncResponse":
                    MDMWrapper.getInstance().setQueuedAsyncResponse(1);
                    MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnPush, false);
                    break;
                case "callingHome":
                    CallHomeHelper.execute(context);
                    break;
                case "ping":
                    CallHomeHelper.ping(context);
                    break;
                default:
                    AppLog.w(TAG, "Invalid type:" + type);
                    outcome.put("status", "error");
                    outcome.put("message", "Unknown type");
                    return outcome;
            }
            outcome.put("status", "success");
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
            try {
                outcome.put("status", "error");
                outcome.put("message", String.valueOf(e.getMessage()));
            } catch (Throwable ignored) {
            }
        }
        return outcome;
    }
}
