package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.content.pm.PackageInfo;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.io.File;

/**
 * Checks a downloaded file before it is installed: it must be a package the system can read (an
 * error page saved in its place is not).
 */
public class PreventWrongPackage {

    private static final String TAG = Constants.TAG_PREFFIX + "PWP";

    public static boolean valid(File file) {
        if (file == null || !file.isFile() || file.length() == 0) {
            AppLog.w(TAG, "no downloaded file");
            return false;
        }
        PackageInfo pi = ApplicationContext.getContext().getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (pi == null) {
            AppLog.w(TAG, "not a package: " + file.getAbsolutePath());
            return false;
        }
        AppLog.i(TAG, "package " + pi.packageName + " " + pi.versionName);
        return true;
    }
}
