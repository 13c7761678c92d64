/*
 * Reports whether a package is installed as a system app by testing the FLAG_SYSTEM bit of its
 * ApplicationInfo.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

class PackageHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "PH";

    /**
     * Returns false for a package that is not installed, which is logged, and for any other
     * failure, which is not. So false does not tell a user app apart from an unknown package.
     */
    public static boolean isSystemApp(PackageManager pm, String packageName) {
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return true;
            }
        } catch ( PackageManager.NameNotFoundException e) {
            AppLog.w(TAG, " package not found");
        } catch (Throwable t) {

        }
        return false;
    }
}
