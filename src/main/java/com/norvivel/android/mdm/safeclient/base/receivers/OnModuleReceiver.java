/*
 * Answers module requests sent as broadcasts. The request extra holds JSON whose command field
 * selects the action, and only getConfiguration is handled. That command starts a thread that
 * reads the stored openconnect configuration from encrypted storage and deletes it, so it is
 * handed out at most once. The thread then checks that the target package is installed and
 * broadcasts the configuration to that package, using the action named in the request.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.RootHelper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class OnModuleReceiver extends BroadcastReceiver {
    private static final String TAG = Constants.TAG_PREFFIX + "OCR";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // getExtras returns null for an intent without extras; that throws here and ends in
            // the catch below. A missing request extra just gives null, and nothing is done.
            final String command = intent.getExtras().getString("request");

            Log.i(TAG, "onReceive call:" + command);
            if (command != null) {
                final JSONObject jsonCommand = new JSONObject(command);
                // A missing command field becomes the empty string, which matches no command and
                // is logged as invalid.
                String token = jsonCommand.optString("command", "");

                if (token.equals("getConfiguration")) {
                    processGetConfiguration(context, jsonCommand);
                } else {
                    // unknown command, do nothing.
                    Log.w(TAG, "invalid command:" + command);
                    return;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }

    private void processGetConfiguration(
            Context context,
            JSONObject json
    ) {
        Log.i(TAG, "Using new configuration:" + json);

        // The work runs on a new plain thread so onReceive returns at once. Errors there are only
        // logged, since the receiver has already finished.
        new Thread(
                () -> {
                    try {
                        getConfiguration(json, context);
                    } catch (Throwable t) {
                        Log.e(TAG, "get conf error:" + t.getMessage(), t);
                    }
                }).start();
    }

    private void getConfiguration(JSONObject jsonCommand, Context context) throws JSONException {
        ThreadSafeEncryptedNoSQLStorage storage = ThreadSafeEncryptedNoSQLStorage.getInstance();
        String SAFE_THIRD_PARTY_INI = "ThirdPartyCommand-openconnect-config";
        String data = storage.getString(SAFE_THIRD_PARTY_INI, null);

        if (data == null) {
            Log.w(TAG, "No open connect config");
            return;
        } else {
            // The entry is removed before the JSON is parsed and before the package check. If
            // either step fails, the stored configuration is gone and a later request finds
            // nothing.
            storage.remove(SAFE_THIRD_PARTY_INI);
        }

        JSONObject request = new JSONObject(data);

        // The install check and setPackage read the same packageName with the same default, so the
        // broadcast goes only to the package that was checked.
        if (!RootHelper.isPackageInstalled(
                request.optString(
                        "packageName",
                        "com.norvivel.openconnect"
                ),
                context
        )
        ) {
            AppLog.w(TAG, " ERROR package not installed");
            return;
        }

        Intent intent = new Intent();
        // getString throws JSONException when the request has no action, after the stored entry
        // was already removed.
        intent.setAction(jsonCommand.getString("action"));
        intent.putExtra("request", request.toString());
        intent.setPackage(request.optString("packageName", "com.norvivel.openconnect"));
        ApplicationContext.getContext().sendBroadcast(intent);
    }
}
