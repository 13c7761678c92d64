/*
 * Sets the packages allowed into lock task mode. On Samsung devices, a non-null list is extended
 * with a fixed set of Knox service packages. Otherwise the caller's list is passed as is. Every
 * package is logged.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KNOX;

public class LockTaskHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "LTH" ;

    public static void apply(DevicePolicyManager manager, ComponentName compName, String[] additional) {

        if (KNOX.isSamsungDevice()) {
            // Nine entries, placed after the caller's packages.
            String knoxPackages[] = {
                    "com.sec.enterprise.knox.cloudmdm.smdms",
                    "com.sec.knox.kccagent",
                    "com.samsung.android.kgclient",
                    "com.samsung.android.knox.efota",
                    "com.samsung.android.knox.core.efota",
                    "com.samsung.android.knox.efota.plugin",
                    "com.samsung.android.efotaagent",
                    "com.samsung.android.knox.dai",
                    "com.samsung.kImsagent",

            };
            if (additional != null) {
                // For example, two additional packages give an 11-element array, with indexes 0–1
                // for the caller's packages and 2–10 for Knox.
                String[] allPackages = new String[additional.length + knoxPackages.length];
                System.arraycopy(additional, 0, allPackages, 0, additional.length);
                System.arraycopy(knoxPackages, 0, allPackages, additional.length, knoxPackages.length);
                for (String p : allPackages) {
                    AppLog.w(TAG, p);
                }
                manager.setLockTaskPackages(compName, allPackages);
                return;
            }
        }

        // Taken when the device is not Samsung or the list is null: the caller's list alone is
        // handed to setLockTaskPackages.
        for (String p: additional) {
            AppLog.w(TAG, "native:"+p)     ;
        }
        manager.setLockTaskPackages(compName, additional);

    }
}
