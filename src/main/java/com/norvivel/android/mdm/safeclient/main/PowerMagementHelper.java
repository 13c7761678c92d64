/*
 * Adds three power-state flags to an HTTP parameter set, each sent as "1" or "0": power-save mode,
 * screen interactivity and device idle mode. Each flag is read in its own try block, so a failure
 * reading one flag is logged and leaves out only that parameter, while the others are still added.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.content.Context;
import android.os.PowerManager;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;

class PowerMagementHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "PMH";

    /**
     * Adds the parameters in the order pm_savemode, pm_interactive, pm_idle, and returns no error
     * to the caller.
     */
    public static void addParameters(final HTTPURLParameter u,
                                     MDMWrapper context) {
        addPowerSave(u, context);
        addInteractive(u, context);
        addIdleMode(u, context);
    }

    private static void addPowerSave(final HTTPURLParameter u,
                                     MDMWrapper context) {
        try {
            PowerManager pm = ((PowerManager) context.getAppContext()
                    .getSystemService(Context.POWER_SERVICE));
            // Any Throwable is caught, including an error from the service lookup or from the call
            // itself, and only its message is logged.
            u.addParameter("pm_savemode", pm.isPowerSaveMode() ? "1" : "0");
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage());
        }
    }

    private static void addIdleMode(final HTTPURLParameter u,
                                    MDMWrapper context) {
        try {
            PowerManager pm = ((PowerManager) context.getAppContext()
                    .getSystemService(Context.POWER_SERVICE));
            // If this call fails, for example on a platform level without it, only pm_idle is left
            // out.
            u.addParameter("pm_idle", pm.isDeviceIdleMode() ? "1" : "0");
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage());
        }
    }

    private static void addInteractive(final HTTPURLParameter u,
                                       MDMWrapper context) {
        try {
            PowerManager pm = ((PowerManager) context.getAppContext()
                    .getSystemService(Context.POWER_SERVICE));
            u.addParameter("pm_interactive", pm.isInteractive() ? "1" : "0");
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage());
        }
    }
}
