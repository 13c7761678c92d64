/*
 * Provides two static ways to end management, and both first lift restrictions through SAFE and
 * run its pre-update step. After that, uninstallMe records uninstall state "2" and forces a server
 * connection. removeMDMRights instead sets the AdminRightsRemoved flag and disables device admin.
 */
package com.norvivel.android.mdm.safeclient.base;

import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdmin;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;

public class MDMClient {

    private static final String TAG = Constants.TAG_PREFFIX + "MDMC";

    /*
     * removes the dangerous restrictions and triggers the uninstall.
     */
    public static void uninstallMe(boolean force) {

        SAFE.removeDangerousRestrictions();
        SAFE.executeBeforeAutoUpdate(ApplicationContext.getContext());
        // The state is written before the forced connection is requested, so it is already stored
        // when that connection starts.
        MDMWrapper.getInstance().getDB().setString(Constants.Keys.UninstallState.toString(), "2");
        AppLog.i(TAG, "uninstall me:" + force);
        MDMWrapper.getInstance().forceConnection(PeriodicScheduler.Source.OnUninstallRequest, force);
    }

    // removes only the rights of the MDM client
    public static void removeMDMRights() {
        SAFE.removeDangerousRestrictions();
        SAFE.executeBeforeAutoUpdate(ApplicationContext.getContext());
        // The flag is stored before MDMDeviceAdmin.disable runs, so it is already set when admin
        // rights go away.
        MDMWrapper.getInstance().setFlag(Constants.Flags.AdminRightsRemoved.toString());
        MDMDeviceAdmin.disable(ApplicationContext.getContext());
        return;
    }
}
