/*
 * Receives the license status broadcast and passes its status and error code to SAFE.setELMResult,
 * logging the method label the receiver was built with. A broadcast without an action unregisters
 * this instance, and any Throwable is logged and swallowed.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

public class OnSafeLicenseReceiver extends BroadcastReceiver {

    private static final String TAG = Constants.TAG_PREFFIX + "OnSafe";
    /**
     * Used only in log output; it is empty when the no-argument constructor is used.
     */
    private final String method;

    public OnSafeLicenseReceiver(String method) {
        super();
        this.method = method;
    }

    /**
     * The platform needs a no-argument constructor to create a receiver declared in the manifest.
     */
    public OnSafeLicenseReceiver(){
        this.method = "";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        /*
         *  Intent: status, errorcode
         */
        AppLog.i(TAG, "received(" + method + ")");
        try {
            if( intent.getAction() == null ) {
                context.unregisterReceiver(this);
                return;
            }

            if (intent.getAction().equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
                String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
                // A missing error code reads as 0; status may be null and is passed on unchanged.
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 0);
                AppLog.i(TAG, "V2 activationResult => status:" + status
                        + " error:" + errorCode);
                SAFE.setELMResult(context, status, errorCode);
            }
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage());
        }
    }
}
