/*
 * Grants the client its own dangerous runtime permissions once a work profile or device-owner
 * setup is detected. execute gates this on a stored flag so it runs at most once.
 * getRuntimePermissions lists the permissions the package requests, and isRuntimePermission keeps
 * those whose base protection level is dangerous. enrollManagedProfile then grants each one
 * through DevicePolicyManager, skipping the location permissions.
 */
package com.norvivel.android.mdm.safeclient.daemon;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;

import java.util.ArrayList;
import java.util.List;

public class Provisioning {

    private static final String TAG = Constants.TAG_PREFFIX + "PRV";

    public static void execute(Context context) {

        // Outside a work profile or device-owner mode nothing happens, because granting permission
        // state needs profile-owner or device-owner rights.
        if (AFWHelper.isWorkProfile(context)|| AFWHelper.isDeviceOwner(context)) {
            // A flag value above zero means configuration already ran, so later calls return
            // early.
            if (MDMWrapper.getFlag(context, Constants.Flags.ManagedProfileConfiguration.toString()) > 0) {
                return;
            }

            // The flag is set before enrolment, so a failed or throwing enrolment is not retried
            // on later calls.
            MDMWrapper.setFlag(Constants.Flags.ManagedProfileConfiguration.toString(), context);
            try {
                AppLog.i(TAG, "enrollManagedProfile [BEGIN]");
                enrollManagedProfile(context);
                AppLog.i(TAG, "enrollManagedProfile [END]");
            } catch (Throwable e) {
                AppLog.i(TAG, "enrollManagedProfile [ERROR]");
                AppLog.e(TAG,e.getMessage(),e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static List<String> getRuntimePermissions(PackageManager packageManager, String packageName) {
        List<String> permissionList = new ArrayList<>();
        PackageInfo packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve info about the package: " + packageName, e);
            return permissionList;
        }

        // requestedPermissions is null when the manifest declares no uses-permission entries,
        // hence the check before looping.
        if ((packageInfo != null) && (packageInfo.requestedPermissions != null)) {
            for (String permission : packageInfo.requestedPermissions) {
                if (isRuntimePermission(packageManager, permission)) {
                    permissionList.add(permission);
                }
            }
        }

        return permissionList;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean isRuntimePermission(PackageManager packageManager, String permission) {
        try {
            PermissionInfo pInfo = packageManager.getPermissionInfo(permission, 0);
            if (pInfo != null) {
                // The mask keeps only the base level and drops the extra flag bits. For example, a
                // level of 0x21 masks to 0x1, which is PROTECTION_DANGEROUS, so it still counts as
                // dangerous.
                if ((pInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Could not retrieve info about the permission: " + permission);
        }

        return false;
    }

    @TargetApi(23)
    private static void enrollManagedProfile(Context context) {

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String myPackageName = context.getPackageName();
        // Only permissions this package itself requests are considered.
        List<String> runtimePermissions = getRuntimePermissions(context.getPackageManager(), myPackageName);
        ComponentName componentName = MDMDeviceAdminReceiver.getComponentName(context);
        // Grant runtime permissions to ourselves, except location ones
        for (String permission: runtimePermissions) {
            if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                continue;
            }
            if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                continue;
            }
            if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                continue;
            }
            // PERMISSION_GRANT_STATE_GRANTED grants the permission and stops the user from
            // revoking it in settings. The call returns false rather than throwing when the grant
            // is refused.
            boolean success = dpm.setPermissionGrantState(
                    componentName,
                    myPackageName,
                    permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            );
            if (!success) {
                AppLog.e(TAG, "Failed to auto grant permission to self: " + permission);
            }
        }
    }
}
