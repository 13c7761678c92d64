/*
 * Applies a screen-off timeout given in minutes or in seconds. When the app may write system
 * settings, the timeout is written at once and any saved pending value is removed. Otherwise the
 * seconds are saved under ScreenTimeoutInSeconds and the WriteSettings policy is set to true. Zero
 * or negative input only sets that policy to false.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.content.Context;
import android.provider.Settings;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

public class ScreenTimeoutHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "STH";

    public static void applyInMinutes(int minutes) {
        Context context = ApplicationContext.getContext();
        // 6 hours is treated as no timeout
        long ms = (minutes == 6 * 60 ? 0 : 60000L * minutes);
        // For example, 5 minutes gives 300000 ms and takes this branch, while 360 minutes gives 0
        // and, like zero or negative input, takes the else branch.
        if (ms > 0) {
            if (Settings.System.canWrite(ApplicationContext.getContext())) {
                AppLog.i(TAG, "setting timeout because write settings are allowed");
                // The pending value is removed because the timeout is written directly below.
                MDMWrapper.getInstance().getDB().remove(Constants.Keys.ScreenTimeoutInSeconds.toString());
                PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
                setScreenTimeout(context, 60 * minutes);
            } else {
                // Saved in seconds (minutes × 60), the same unit applyInSeconds saves.
                MDMWrapper.getInstance().getDB().putLong(Constants.Keys.ScreenTimeoutInSeconds.toString(), 60L * minutes);
                AppLog.i(TAG, "write settings policy required");
                PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, true);
            }

            // Called with 5 whenever a positive timeout is handled, in either branch.
            SAFE.setPasswordLockDelay(5, context);
        } else {
            PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
        }
    }

    /**
     * Works like applyInMinutes but takes seconds directly and has no 6-hour special case.
     */
    public static void applyInSeconds(int s) {
        Context context = ApplicationContext.getContext();
        if (s > 0) {
            if (Settings.System.canWrite(ApplicationContext.getContext())) {
                AppLog.i(TAG, "setting timeout because write settings are allowed");
                MDMWrapper.getInstance().getDB().remove(Constants.Keys.ScreenTimeoutInSeconds.toString());
                PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
                setScreenTimeout(context, s);
            } else {
                MDMWrapper.getInstance().getDB().putLong(Constants.Keys.ScreenTimeoutInSeconds.toString(), s);
                AppLog.i(TAG, "write settings policy required");
                PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, true);
            }
            SAFE.setPasswordLockDelay(5, context);
        } else {
            PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
        }
    }

    private static void setScreenTimeout(Context c, int seconds) {
        // SCREEN_OFF_TIMEOUT is in milliseconds, so 30 seconds is written as 30000.
        long miliSeconds = seconds * 1000L;
        try {
            AppLog.i(TAG, "Settings.System.putInt SCREEN_OFF_TIMEOUT " + miliSeconds);
            // A failed write is logged without rethrowing, so the callers' storage and policy
            // changes stand.
            Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, (int) miliSeconds);
        } catch (Throwable anyError) {
            AppLog.w(TAG, "can't set timeout");
        }
    }
}
