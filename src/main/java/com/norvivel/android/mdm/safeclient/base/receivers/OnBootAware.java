/*
 * Broadcast receiver that logs the action of each intent it receives as a warning, then hands the
 * context to BootAwareHelper.test. It does nothing else and catches no exceptions.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.BootAwareHelper;

public class OnBootAware extends BroadcastReceiver {

    private static final String TAG = Constants.TAG_PREFFIX + "OBW";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(TAG, "On boot Aware on receive:" + intent.getAction());
        BootAwareHelper.test(context);
    }
}
