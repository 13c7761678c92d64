/*
 * Toggles a lockdown by suspending launcher apps and hiding the Play Store, and undoes it.
 * disableAll adds launcher apps that are not hidden to a JSON list stored in the MDM database
 * under LockDownActiveApps, suspends the whole list and hides the Play Store. enableAll reads the
 * same list, unsuspends it and unhides the Play Store. Both methods vibrate first and log their
 * exceptions. The static fields are read when the class loads, so ApplicationContext must already
 * hold a context.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.DeprecationHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PackagerHelper {

    public static final String TAG = Constants.TAG_PREFFIX+"PH";

    private static final PackageManager packageManager = ApplicationContext.getContext().getPackageManager();
    private static final DevicePolicyManager manager =
            (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
    private static final ComponentName component = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());

    public static void enableAll() {
        Log.d(TAG, "### Enabling all application in AFW");
        vibrate();
        try {
            // The default "[]" means no list is stored. Unsuspending is then skipped, but the Play
            // Store is still unhidden.
            JSONArray hiddenApps = new JSONArray(MDMWrapper.getInstance().getDB().getString(Constants.Keys.LockDownActiveApps.toString(), "[]"));
            if (hiddenApps.length() > 0) {
                manager.setPackagesSuspended(component, toStringList(hiddenApps), false);
            }
            enableApp("com.android.vending", true);
        } catch (Exception ex) {
            Log.d(TAG, "### Exception on Timer " + ex.getMessage());
        }
    }

    public static void disableAll() {
        Log.d(TAG, "### Disabling all application in AFW");
        vibrate();

        try {
            ArrayList<String> appsToHide = InventoryHelper.findEnabledApps(
                    InventoryHelper.findLauncherApps(), manager, component);

            // Appends to the stored list rather than replacing it. The list is written back before
            // suspending so that enableAll can read it.
            JSONArray hiddenApps = new JSONArray(MDMWrapper.getInstance().getDB().getString(Constants.Keys.LockDownActiveApps.toString(), "[]"));
            for (String _p : appsToHide) {
                hiddenApps.put(_p);
            }
            MDMWrapper.getInstance().getDB().setString(Constants.Keys.LockDownActiveApps.toString(), hiddenApps.toString());

            manager.setPackagesSuspended(component, toStringList(hiddenApps), true);

            enableApp("com.android.vending", false);

        } catch (Exception ex) {
            Log.d(TAG, "### Exception on Timer " + ex.getMessage());
        }
    }

    /**
     * Turns the JSON array into a String array for setPackagesSuspended. The own-package check
     * ignores case, e.g. ["a", this app's package] gives ["a"].
     */
    private static String[] toStringList(JSONArray selection) throws JSONException {
        ArrayList<String> stringSelection = new ArrayList<String>();
        for (int i = 0; i < selection.length(); i++) {
            String application = selection.getString(i);
            /* never ever hide yourself */
            if (!application.equalsIgnoreCase(ApplicationContext.getContext().getPackageName())) {
                stringSelection.add(application);
            }
        }
        String[] selections = new String[stringSelection.size()];
        for (int i = 0; i < stringSelection.size(); i++) {
            selections[i] = stringSelection.get(i);
        }
        return selections;
    }

    private static void enableApp(String packageName, boolean enable) throws PackageManager.NameNotFoundException {

        ApplicationInfo packageInfo = DeprecationHelper.getUninstalled(packageName, packageManager);

        // For an installed package, only the hidden flag changes: hidden when disabling, visible
        // when enabling.
        if ((packageInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0) {
            manager.setApplicationHidden(component, packageName, enable ? false : true);
            return;
        }

        // For a package not installed here, enabling calls enableSystemApp first and then unhides
        // it. A NameNotFoundException from the lookup reaches the caller's catch.
        if (enable) {
            manager.enableSystemApp(component, packageName);
            manager.setApplicationHidden(component, packageName, false);
        } else {
            manager.setApplicationHidden(component, packageName, true);
        }
    }

    /**
     * A 500 ms one-shot vibration at default amplitude, given as feedback on each toggle.
     */
    private static void vibrate() {
        Vibrator v = (Vibrator) ApplicationContext.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
    }

}
