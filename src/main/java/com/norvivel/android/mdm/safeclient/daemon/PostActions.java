/*
 * Carries out device-management actions that were recorded as pending in the client database. run
 * checks them in a fixed order: wipe, then deactivation, then self-reinstall, then a removal
 * notification. Each step is driven by a stored key or flag, so an earlier step can change what a
 * later one sees. checkUninstall reads the same uninstall key but opens the removal screen
 * directly instead of posting a notification.
 */
package com.norvivel.android.mdm.safeclient.daemon;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDMClient;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.filecommands.AppInstallationHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.ui.ClientRemovedActivity;

public class PostActions {

    private static final String TAG = Constants.TAG_PREFFIX + "PSTCTNS";

    /**
     * Each block runs only when its key or flag is present, so several actions can run in one
     * call. A wipe runs before deactivation is considered.
     */
    public static void run(final Context context, DaemonServiceWorker worker) {
        MDMWrapper mdm = MDMWrapper.getInstance();

        if (mdm.getDB().getString(Constants.Keys.WipeState.toString(), null) != null) {
            mdm.wipe();
            // The key is overwritten with "-1" rather than removed, so it still reads as non-null
            // afterwards.
            mdm.getDB().setString(Constants.Keys.WipeState.toString(), "-1");
        }

        if (mdm.getDB().getString(Constants.Keys.DeactivateState.toString(), null) != null) {
            // The key is removed before the device check, so a pending deactivation request is
            // consumed even on devices that are not deactivated.
            mdm.getDB().remove(Constants.Keys.DeactivateState.toString());
            if (AFWHelper.isNormalDevice(context) || Release.VERBOSE) {
                // Only normal devices are deactivated (unless verbose build)
                mdm.setFlag(Constants.Flags.LastDeactivation.toString());
                worker.deactivate();
                MDMClient.removeMDMRights();
            }
        }

        if (MDMWrapper.getInstance().pickFlag(Constants.Flags.ReInstall)) {
            try {
                // Reinstall is only attempted on Android 10 (API 29) and later. On older versions
                // a picked ReInstall flag does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppLog.w(TAG, "Autoreinstalling...");
                    // Installs the APK this app was itself installed from, found through
                    // publicSourceDir.
                    AppInstallationHelper.installAppUsingAFW(
                            context,
                            context.getApplicationInfo().publicSourceDir
                    );
                }
            } catch (Throwable e) {
                // Any failure is only logged, so the uninstall notification step below still runs.
                AppLog.e(TAG, e.getMessage(), e);
            }
        }

        if (mdm.getDB().getString(Constants.Keys.UninstallState.toString(), null) != null) {
            AppLog.i(TAG, "adding notification");
            mdm.openGenericNotification(
                    context.getString(R.string.client_removed_title),
                    context.getString(R.string.client_removed_please_press_continue),
                    1023,
                    false,
                    ClientRemovedActivity.class
            );
        }
    }

    /**
     * Returns false for a device owner whatever is stored. Otherwise it opens
     * ClientRemovedActivity and returns true when an uninstall state is stored.
     */
    public static boolean checkUninstall(final Context c) {
        if (AFWHelper.isDeviceOwner(c)) {
            return false;
        }
        if (MDMWrapper.getInstance().getDB().getString(
                Constants.Keys.UninstallState.toString(),
                null
        ) != null) {
            c.startActivity(new Intent(c, ClientRemovedActivity.class));
            return true;
        }
        return false;
    }
}
