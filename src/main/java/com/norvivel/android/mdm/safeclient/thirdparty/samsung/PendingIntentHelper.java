/*
 * Wraps PendingIntent.getBroadcast and getActivity, adding FLAG_IMMUTABLE from API level 31, where
 * a PendingIntent must state whether it is mutable.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentHelper {
    public static PendingIntent getBroadcast(Context context, int reqCode, Intent intent, int flags) {
        // The caller's flags are kept and only ORed; for example, FLAG_UPDATE_CURRENT on API 33
        // becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE, and below 31 the flags pass unchanged.
        if (Build.VERSION.SDK_INT >= 31) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, reqCode, intent, flags);
    }

    public static PendingIntent getActivity(Context context, int reqCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= 31) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, reqCode, intent, flags);
    }
}
