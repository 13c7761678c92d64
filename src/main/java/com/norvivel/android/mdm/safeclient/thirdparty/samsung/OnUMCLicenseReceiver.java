/*
 * On the license status broadcast, waits one second and then runs KME_Setup with the two values
 * the receiver was built with. A broadcast without an action unregisters this instance. Any
 * Throwable is logged and swallowed, including an interruption of the sleep.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

public class OnUMCLicenseReceiver extends BroadcastReceiver {

    /**
     * Also printed in the log line for every received broadcast.
     */
    private final String activation;
    private String secret;
    private static final String TAG = Constants.TAG_PREFFIX + "onUMC";

    public OnUMCLicenseReceiver(String activation, String secret) {
        super();
        this.activation = activation;
        this.secret = secret;
    }

    /**
     * Leaves secret null and activation empty, so KME_Setup.run receives those values when this
     * constructor was used.
     */
    public OnUMCLicenseReceiver(){
        this.activation = "";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        /*
         *  Intent: status, errorcode
         */
        AppLog.i(TAG, "received(" + activation + ")");
        try {
            if( intent.getAction() == null ) {
                context.unregisterReceiver(this);
                return;
            }

            if (intent.getAction().equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
                String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 0);
                AppLog.i(TAG, "V4 activationResult => status:" + status
                        + " error:" + errorCode);
                // Blocks the thread that delivers the broadcast for 1000 ms before setup starts;
                // that is the main thread unless a handler was given at registration.
                Thread.sleep(1000);
                KME_Setup.run(context, activation, secret);
            }
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
        }
    }
}
