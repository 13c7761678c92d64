/*
 * Sends two small status reports to the mobile service endpoint. execute posts a "callingHome"
 * action and ping posts a "pong" action, and both carry the last connection result and the time of
 * the last connection attempt. Neither method uses its context argument or returns the server
 * response. Any failure is appended to the exception log rather than thrown.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.tools.WebServicesHelper;
import com.norvivel.android.mdm.safeclient.daemon.ConnectionStatusHelper;
import com.norvivel.android.mdm.safeclient.helpers.ExceptionHelper;
import com.norvivel.android.mdm.safeclient.ui.AntiDozeHelper;

import org.json.JSONObject;

public class CallHomeHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "CallHome";

    public static void execute(Context context) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("action", "callingHome");
            jo.put("lastConnection", ConnectionStatusHelper.getLastConnectionResult());
            jo.put("attemptedAt", AntiDozeHelper.getLastConnectionAttemptTime());

            WebServicesHelper.postInternal(WebServicesHelper.getMobileServiceEndPoint(), jo.toString());
        } catch (Throwable t) {
            ExceptionHelper.appendToLog(t);
        }
    }

    public static void ping(Context context) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("action", "pong");
            jo.put("lastConnection", ConnectionStatusHelper.getLastConnectionResult());
            jo.put("attemptedAt", AntiDozeHelper.getLastConnectionAttemptTime());

            WebServicesHelper.postInternal(WebServicesHelper.getMobileServiceEndPoint(), jo.toString());
        } catch (Throwable t) {
            ExceptionHelper.appendToLog(t);
        }
    }

}
