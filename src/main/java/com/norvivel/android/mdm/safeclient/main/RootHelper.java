package com.norvivel.android.mdm.safeclient.main;

import android.content.Context;
import android.content.pm.PackageManager;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

public class RootHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "ROOT";

    /**
     * True when the package manager knows the package for this user.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
            return false;
        }
    }
}
