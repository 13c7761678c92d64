/*
 * Asks Android for runtime permissions from an Activity during enrollment, and can also work out
 * which permissions a package requests at the dangerous protection level. The request methods only
 * start the system prompt. The user's answer reaches the activity's permission-result callback
 * under the request code passed here, 103 or 5001. Failures are logged through AppLog rather than
 * thrown.
 */
package com.norvivel.android.mdm.safeclient.enterprise;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.ui.DefaultActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceOwnerHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "DOH";

    /**
     * Returns the requested permissions of the package whose base protection level is dangerous.
     * An unknown package, or one that requests nothing, gives an empty list.
     */
    private static List<String> getRuntimePermissions(PackageManager packageManager, String packageName) {
        List<String> runtimePermissions = new ArrayList<String>();

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch(PackageManager.NameNotFoundException e) {
            AppLog.e(TAG, "Could not retrieve info about the package: " + packageName, e);
            return runtimePermissions;
        }

        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            for (String permission : packageInfo.requestedPermissions) {
                if (isRuntimePermission(packageManager, permission)) {
                    runtimePermissions.add(permission);
                }
            }
        }
        return runtimePermissions;
    }

    private static boolean isRuntimePermission(PackageManager packageManager, String permission) {
        try {
            PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
            if (info != null) {
                // Masking with PROTECTION_MASK_BASE drops the extra flag bits, so a dangerous
                // permission that also carries flags still matches.
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A permission that the system doesn't know is counted as not runtime.
            AppLog.i(TAG, "Could not retrieve info about the permission: " + permission);
        }
        return false;
    }

    public static void onEnroll(Activity activity)
    {
        try
        {
            AppLog.i(TAG, "[BEGIN]");

            // Request code 103 identifies this request when the result returns to the activity.
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    103);

            AppLog.i(TAG, "[END]");
        }
        catch (Throwable t)
        {
            // Any failure, including one from the permission request, is only logged, so the
            // caller sees no exception.
            AppLog.e(TAG, t.getMessage(), t);
        }
    }


    public static void onEnrollTest(DefaultActivity activity)
    {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // The request is made only when the permission is missing and no rationale is due. If
            // Android says a rationale should be shown, nothing is requested here.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_CONTACTS)) {

                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        5001);
            }
        }
    }
}
