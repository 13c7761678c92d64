/*
 * Logs throwables at error level: forTheRecord always logs through AppLog, and doNotDisplay logs
 * under a time limit.
 */
package com.norvivel.android.mdm.safeclient.base.tools;

import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

/**
 * Error logging helpers; doNotDisplay logs at most once every 10 seconds.
 */
public class WarningHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "WH";

    public static void forTheRecord(Throwable w) {
        AppLog.e(TAG, w.getMessage(), w);
    }

    private static long lastTime = 0;

    /**
     * Logs directly through android.util.Log, not AppLog, so the fallback in MDMLogger.writeError
     * does not go back through AppLog.
     */
    public static void doNotDisplay(Throwable w) {
        long now = System.currentTimeMillis();
        if (now - lastTime > 10000) {
            lastTime = now;
            Log.e(TAG, "generic error:" + w.getMessage(), w);
        }
    }
}
