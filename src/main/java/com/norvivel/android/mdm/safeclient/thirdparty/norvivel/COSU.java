/*
 * Puts the device into a single-app kiosk through the platform device-policy API, and takes it out
 * again. apply may install the kiosk APK and then waits. It then disables the status bar, makes
 * the kiosk component the persistent home activity, allow-lists it for lock task mode, keeps the
 * screen on while charging, and finally launches the home intent. Each of these steps catches its
 * own failure and writes "error:<message>" under its key in the Kiosk's result object, so a
 * failing step does not stop the rest. remove undoes the setup and returns its own result object.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.norvivel;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.KioskHelper;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.filecommands.AppInstallationHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.LockTaskHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KNOX;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.ui.UserLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class COSU
{
    private static final String TAG = Constants.TAG_PREFFIX + "COS";

    /**
     * Reads settings from kiosk.getParams() and writes outcomes into the same object that
     * kiosk.getResults() returns, so the caller reads them through the Kiosk. localFile is the
     * path of the downloaded APK. Each device-policy call is wrapped; JSONException from a put and
     * InterruptedException from a sleep can still escape.
     */
    public static void apply (Kiosk kiosk, boolean installNeeded, String localFile) throws JSONException, InterruptedException
    {
        AppLog.i(TAG, "COSU [begin]");
        
        JSONObject settings = kiosk.getParams();
        
        JSONObject output = kiosk.getResults();

        DevicePolicyManager dpm = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());

        // Installation runs when the version check in Kiosk reported that an install is needed,
        // and always in verbose release builds.
        if (installNeeded || Release.VERBOSE)
        {
            AppInstallationHelper.installAppUsingAFW(ApplicationContext.getContext(), localFile);
        }

        // need to wait some seconds
        Thread.sleep(5000);

        // When the key is absent this step is skipped and the status bar is left as it is;
        // otherwise the boolean returned by setStatusBarDisabled becomes the result value.
        if (settings.has("hideStatusBar"))
        {
            // [1] Disable the statusbar
            try
            {
                output.put("hideStatusBar", dpm.setStatusBarDisabled(deviceAdmin, settings.getBoolean("hideStatusBar")));
            }
            catch (Throwable e)
            {
                output.put("hideStatusBar", "error:" + e.getMessage());
            }
        }
        //[2] Lock Task Packages (MDM)

        ArrayList<String> packages = new ArrayList<String>();
        // The client's own admin package is allow-listed for lock task next to the kiosk package,
        // so the list has exactly two entries.
        packages.add(deviceAdmin.getPackageName());

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        intentFilter.addCategory(Intent.CATEGORY_HOME);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        String kiosk_package_name = settings.optString("kioskPackage");
        packages.add(kiosk_package_name);
        // The default activity is the package name plus ".MainActivity", so "a.b" gives
        // "a.b.MainActivity". A kioskActivity value replaces it and is used by ComponentName as
        // the full class name.
        String kiosk_main_activity = kiosk_package_name + ".MainActivity";
        AppLog.i(TAG, kiosk_package_name + " " + kiosk_main_activity);
        String appTobeLaunched = settings.optString("kioskActivity", kiosk_main_activity);
        ComponentName component = new ComponentName(kiosk_package_name, appTobeLaunched);
        try
        {
            // Makes the kiosk component the persistent handler for MAIN intents in the HOME and
            // DEFAULT categories, which is what the HOME intent fired at the end resolves to.
            dpm.addPersistentPreferredActivity(deviceAdmin, intentFilter, component);
            output.put("addPersistentPreferredActivity", true);
        }
        catch (Throwable e)
        {
            output.put("addPersistentPreferredActivity", "error:" + e.getMessage());
        }

        String[] kiosk_apps = new String[packages.size()];
        for (int i = 0; i < packages.size(); i++)
        {
            kiosk_apps[i] = packages.get(i);
        }
        try
        {
            LockTaskHelper.apply(dpm, deviceAdmin, kiosk_apps);
            output.put("lockTask", true);
        }
        catch (Throwable e)
        {
            output.put("lockTask", "error:" + e.getMessage());
            AppLog.w(TAG, e.getMessage(), e);
        }

        AppLog.i(TAG, "User restriction");

        // The three plug types are OR-ed into one mask and written as its decimal string, so the
        // screen stays on under AC, USB or wireless power.
        if (settings.optBoolean("alwaysOn")) {
            try {
                dpm.setGlobalSetting(deviceAdmin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                        String.valueOf(BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS));
                output.put("alwaysOn", true);
            } catch (Throwable e) {
                output.put("alwaysOn", "error:" + e.getMessage());
            }
        }
            
        Log.i(TAG, "Always on");
        AppLog.i(TAG, "COSU [end]");

        // after this is done, ask the kiosk app to reload its configuration
        if (!installNeeded)
        {
            JSONObject message = new JSONObject();
            message.put("command", "updateConfiguration");
            KioskHelper.notifyKioskApp(message);
        }
        try {
            // After two seconds the HOME intent is fired. NEW_TASK is needed because the start
            // comes from the application context, not from an activity. A failure here is only
            // logged.
            Thread.sleep(2000);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationContext.getContext().startActivity(intent);
        } catch (Throwable e)
        {
            Log.e(TAG, e.getMessage(), e);
        }

    }
    /**
     * Clears the stored v2 payload, leaves Knox kiosk mode, then lifts the platform settings and
     * uninstalls the package. A non-empty packageNameOfParameter replaces the default package.
     * Returns status "success", or "error" with the exception text when an unguarded step throws,
     * and the steps after it are then skipped.
     */
    public static JSONObject remove (String packageNameOfParameter){
        JSONObject output = new JSONObject();
        try
        {
            MDMWrapper.getInstance().getDB().remove("kioskv2::" + Constants.Keys.RemotePayload);

            String packageName = "com.norvivel.android.mdm.kiosk";
            AppLog.i(TAG, "Kiosk removal  [BEGIN]");

            // cleanup if we are on a KNOX device:
            try {
                // Knox cleanup has its own catch, so a failure there does not stop the platform
                // teardown below.
                if (KNOX.isSamsungDevice()) {
                    KNOX3.getKiosk().disableKioskMode();
                    SAFE.restorePreviousKiosk(ApplicationContext.getContext());
                }
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }

            if (!StringHelper.isEmpty(packageNameOfParameter)) {
                packageName = packageNameOfParameter;
            }
            DevicePolicyManager dpm = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName deviceAdmin = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());

            // a) [1] Enable status bars
            dpm.setStatusBarDisabled(deviceAdmin, false);

            // b) [2] LockTaskHelper disabled
            String[] kiosk_apps = new String[0];
            // An empty array empties the lock task allow-list.
            LockTaskHelper.apply(dpm, deviceAdmin, kiosk_apps);

            // Do this after disabling the lockTask
            try {
                dpm.clearPackagePersistentPreferredActivities(deviceAdmin, packageName);
            } catch (Throwable e) {
                try {
                    // This failure is recorded but does not stop the removal.
                    output.put("clearPackagePersistentPreferredActivities", "error:" + e.getMessage());
                } catch (JSONException jsonError) {
                    jsonError.printStackTrace();
                }
            }

            String[] restrictions = new String[]
            {
                UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
                UserManager.DISALLOW_ADJUST_VOLUME,
                UserManager.DISALLOW_ADD_USER
            };
            // These calls and the uninstall are unguarded, so an exception jumps to the outer
            // catch and skips what is left.
            for (String restriction : restrictions) {
                dpm.clearUserRestriction(deviceAdmin, restriction);
            }
            dpm.clearUserRestriction(deviceAdmin, UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS);

            Log.i(TAG, "User restriction");
            // The uninstall comes last, after the package has lost its home and lock task roles.
            AppInstallationHelper.uninstallAppUsingAFW(ApplicationContext.getContext(), packageName);
            output.put("status","success");
        }
        catch (Throwable e)
        {
            AppLog.w(TAG, e.getMessage(), e);
            UserLog.append(UserLog.Type.INFO, "Kiosk activation was not applied 2: " + e);
            try
            {
                output.put("status", "error");
                output.put("message", e.toString());
            }
            catch (JSONException jsonError)
            {
                jsonError.printStackTrace();
            }
            AppLog.i(TAG, "Kiosk activation v2 [ERROR]:" + e.getMessage());
        }
        return output;
    }
    
}
