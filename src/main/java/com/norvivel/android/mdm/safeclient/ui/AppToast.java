/*
 * Shows long toasts and logs each message at warning level together with a numeric source id, so
 * the calling site can be traced. makeText shows the toast on the calling thread, while
 * UI_makeText posts it to the activity's UI thread. Errors from creating or showing a toast are
 * logged rather than thrown.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

public class AppToast {

    private static final String TAG = Constants.TAG_PREFFIX + "ATO";

    public static void makeText(int sourceId, Context c, CharSequence message) {
        AppLog.w(TAG, "id:" + sourceId + " toast:" + message);
        try {
            Toast.makeText(c, message, Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            AppLog.w(TAG, "Invalid TOAST => " + e.getMessage() + ":" + message);
        }
    }

    /**
     * Intended for callers off the main thread; the log line is written right away, while the
     * toast itself runs later on the UI thread.
     */
    public static void UI_makeText(int sourceId, final Activity a, final CharSequence message) {
        AppLog.w(TAG, "id:" + sourceId + " toast:" + message);
        a.runOnUiThread(() -> {
            try {
                Toast.makeText(a, message, Toast.LENGTH_LONG).show();
            } catch (Throwable e) {
                AppLog.w(TAG, "Invalid TOAST => " + e.getMessage() + ":" + message);
            }
        });
    }

}
