/*
 * Reports the management mode by asking AFWHelper with the application context: work profile,
 * device owner, normal device or COPE. SU() checks for a stored "MDM_SERIAL" string. DB() returns
 * the encrypted store held by the MDMWrapper singleton, enableApp() shows or hides a package
 * through DevicePolicyManager, and STATUS() joins four of the checks into one line.
 */
package com.norvivel.android.mdm.safeclient.base;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;

public class MDM {

    /**
     * TAG_PREFFIX already ends in a hyphen, so the default prefix gives "7P--MDM".
     */
    private static final String TAG = Constants.TAG_PREFFIX + "-MDM";

    public static boolean WP() {
        return AFWHelper.isWorkProfile(ApplicationContext.getContext());
    }

    public static boolean DO() {
        return AFWHelper.isDeviceOwner(ApplicationContext.getContext());
    }

    public static boolean DA() {
        return AFWHelper.isNormalDevice(ApplicationContext.getContext());
    }

    public static ThreadSafeEncryptedNoSQLStorage DB() {
        return MDMWrapper.getInstance().getDB();
    }

    public static boolean WPCO() {
        return AFWHelper.isCOPE();
    }

    /**
     * Returns true when the DevicePolicyManager calls finish without throwing. Any Throwable, such
     * as an unknown package or an admin without the needed rights, is logged as a warning and
     * gives false.
     */
    public static boolean enableApp(Context context, String packageName, boolean enabled) {
        try {

            AppLog.i(TAG, "enableApp(package:" + packageName + ", enabled:" + enabled);
            DevicePolicyManager deviceManger = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName compName = MDMDeviceAdminReceiver.getComponentName(context);

            ApplicationInfo app = DeprecationHelper.getUninstalled(packageName, context.getPackageManager());
            // not installed for this user: a system app has to be enabled before it can be unhidden
            if ((app.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                if (enabled) {
                    deviceManger.enableSystemApp(compName, packageName);
                    deviceManger.setApplicationHidden(compName, packageName, false);
                } else {
                    deviceManger.setApplicationHidden(compName, packageName, true);
                }
            } else {
                // An installed package's hidden state is the inverse of enabled: enabled=false
                // calls setApplicationHidden(..., true).
                deviceManger.setApplicationHidden(compName, packageName, !enabled);

            }
            return true;
        } catch (Throwable ex) {
            AppLog.w(TAG, ex.getMessage());
            return false;
        }

    }

    /**
     * True for any stored value; only a missing (null) entry gives false.
     */
    public static boolean SU() {
        return MDMWrapper.loadString(ApplicationContext.getContext(), "MDM_SERIAL") != null;
    }

    /**
     * Example: a device owner with no work profile, not COPE, with a stored serial gives " do:1
     * wp:0 wpco:0 su:1", with a leading space. DA() is not included.
     */
    public static String STATUS() {
        return " do:" + (MDM.DO() ? 1 : 0) +
                " wp:" + (MDM.WP() ? 1 : 0) +
                " wpco:" + (MDM.WPCO() ? 1 : 0) +
                " su:" + (MDM.SU() ? 1 : 0);
    }
}
