package com.norvivel.android.mdm.safeclient.base;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Tells whether a package file is an update of this client itself.
 */
public class UpdateHelper {

    public static boolean isTheSamePackage(String apkPath, Context context) {
        if (apkPath == null) {
            return false;
        }
        PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return pi != null && context.getPackageName().equals(pi.packageName);
    }
}
