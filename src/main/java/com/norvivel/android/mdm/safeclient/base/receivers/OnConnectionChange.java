/*
 * Broadcast receiver that logs each intent action and passes the context to
 * ConnectionChangePolicy.onChange. Any Throwable from either step is logged and swallowed, so
 * nothing escapes onReceive.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.ConnectionChangePolicy;

public class OnConnectionChange extends BroadcastReceiver {
    private static final String TAG = Constants.TAG_PREFFIX + "OCC";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.w(TAG, "on receive:" + intent.getAction());
            ConnectionChangePolicy.onChange(context);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }
}
