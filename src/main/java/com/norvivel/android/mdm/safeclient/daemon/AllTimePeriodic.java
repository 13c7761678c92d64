/*
 * Runs the SIM-change policy and then the connection-change policy under one static lock, so
 * concurrent callers run them one after another rather than interleaved. Each step catches any
 * Throwable and only logs a warning, so a failure in the SIM check never stops the connection
 * check.
 */
package com.norvivel.android.mdm.safeclient.daemon;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.ConnectionChangePolicy;

public class AllTimePeriodic {
    private final static String TAG = Constants.TAG_PREFFIX + "PERI";
    private final static Object mutex = new Object();

    public static void run()
    {
        synchronized (mutex) {
            try {
                SimChangePolicy.run();
            } catch (Throwable error) {
                AppLog.w(TAG, "SimChangePolicy [error]:" + error.getMessage());
            }

            try {
                ConnectionChangePolicy.onChange(ApplicationContext.getContext());
            } catch (Throwable error) {
                AppLog.w(TAG, "ConnectionChangePolicy [error]:" + error.getMessage());
            }
        }
    }
}
