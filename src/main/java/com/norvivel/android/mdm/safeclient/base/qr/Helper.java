/*
 * Static helpers for an Activity that pin the screen to the orientation it currently shows,
 * release that pin, and dismiss the soft keyboard. A caller locks the orientation and later calls
 * unlockScreenOrientation to hand control back to the system.
 */
package com.norvivel.android.mdm.safeclient.base.qr;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

public class Helper {
    private static final String TAG = Constants.TAG_PREFFIX + "Helper";

    /**
     * The natural position is inferred from the configuration orientation and the display rotation
     * together. Landscape at rotation 0 or 180, or portrait at 90 or 270, means the device is
     * naturally landscape. Any other combination, including an undefined configuration
     * orientation, is treated as naturally portrait. The current rotation is then mapped to a
     * fixed requested orientation. For example, a naturally portrait phone turned to rotation 90
     * reports landscape, so it takes the portrait branch and is locked to
     * SCREEN_ORIENTATION_LANDSCAPE.
     */
    public static void lockScreenOrientation(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = activity.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Search for the natural position of the device
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ||
                config.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            // Natural position is Landscape
            switch (rotation) {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                // On a naturally landscape device, a quarter turn shows the screen upside-down
                // portrait, so rotation 90 maps to reverse portrait and rotation 270 to plain
                // portrait.
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        } else {
            // Natural position is Portrait
            switch (rotation) {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }
    }

    /**
     * UNSPECIFIED drops any fixed orientation set by lockScreenOrientation and lets the system
     * choose again.
     */
    public static void unlockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void hideKeyboard(Activity activity){
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Hiding needs the window token of a focused view, so nothing is hidden when no view
            // has focus.
            if(activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        catch(Throwable ex)
        {
            // Any failure is only logged and never reaches the caller; the logged message can be
            // null.
            AppLog.e(TAG, ex.getMessage());
        }
    }}
