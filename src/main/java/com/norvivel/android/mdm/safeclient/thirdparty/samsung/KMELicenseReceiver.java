/*
 * Handles the Knox license status broadcast. It runs KME_Setup with the stored activation and
 * secret when the status is success, then starts a fixed activity whatever the status. Errors are
 * only logged.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

public class KMELicenseReceiver extends BroadcastReceiver {

    private final String activation;
    private final String secret;
    private static final String TAG = Constants.TAG_PREFFIX + "ONKNX3";

    public KMELicenseReceiver(final String activation, final String secret) {
        this.activation = activation;
        this.secret = secret;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Only a broadcast without an action unregisters the receiver; license broadcasts
            // leave it registered.
            if (intent.getAction() == null) {
                context.unregisterReceiver(this);
                return;
            }
            if (intent.getAction().equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0);
                AppLog.i(TAG, "V3 activationResult => status:" + status + " error:" + errorCode);
                // A null status throws here, so both the setup and the activity launch are skipped
                // and the error is logged.
                if (status.equals("success")) {
                    KME_Setup.run(context, activation, secret);
                }
                Intent i = new Intent();
                i.setClassName("com.test", "com.test.MainActivity");
                // NEW_TASK is needed because a receiver's context is not an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage());
        }
    }
}
