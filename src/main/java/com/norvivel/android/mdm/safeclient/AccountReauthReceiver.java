/*
 * Logs the action of every broadcast it receives, and only for the Google Play services account
 * re-authentication action sets the ACCOUNT_REAUTH_REQUIRED flag through MDMWrapper.
 */
package com.norvivel.android.mdm.safeclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

/**
 The intent action will be com.google.android.gms.auth.ACCOUNT_REAUTH_REQUIRED
 */

public class AccountReauthReceiver extends BroadcastReceiver {
    private static final String TAG = Constants.TAG_PREFFIX+"ARR";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            AppLog.i(TAG,"Rauth "+intent.getAction());
        }

        // Putting the constant first keeps a null action from throwing, and a null intent is
        // skipped by both checks.
        if (intent!= null && "com.google.android.gms.auth.ACCOUNT_REAUTH_REQUIRED".equals(intent.getAction())) {
            // Handle re-authentication
            MDMWrapper.setFlag(Constants.Flags.ACCOUNT_REAUTH_REQUIRED.name(), context);

            Log.e(TAG,"Account reauthentication required!");
        }
    }
}
