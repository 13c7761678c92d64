/*
 * Lists installed package names and splits them by hidden state for a device admin.
 * findLauncherApps and findAllApps read PackageManager, and both append the Play Store package.
 * findEnabledApps and findHiddenApps filter such a list with
 * DevicePolicyManager.isApplicationHidden, so their two results together cover the input.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class InventoryHelper {

    /**
     * Keeps only packages that have a launch intent. The Play Store name is appended
     * unconditionally, so it can appear twice.
     */
    public static ArrayList<String> findLauncherApps() {
        final PackageManager pm = ApplicationContext.getContext().getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_GIDS);
        ArrayList<String> apps = new ArrayList<String>();

        for (ApplicationInfo packageInfo : packages) {
            if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                apps.add(packageInfo.packageName);
            }
        }

        apps.add("com.android.vending");
        return apps;
    }

    public static ArrayList<String> findAllApps() {
        final PackageManager pm = ApplicationContext.getContext().getPackageManager();
        List<PackageInfo> packages =
                pm.getInstalledPackages(PackageManager.GET_GIDS);
        ArrayList<String> apps = new ArrayList<String>();

        for (PackageInfo packageInfo : packages) {
            apps.add(packageInfo.packageName);
        }

        apps.add("com.android.vending");
        return apps;
    }

    /**
     * Preserves the input order, and a package appears in the output once for each time it appears
     * in the input.
     */
    public static ArrayList<String> findEnabledApps(ArrayList<String> allApps, DevicePolicyManager DPM, ComponentName admin) {
        ArrayList<String> apps = new ArrayList<String>();

        for (String packageInfo : allApps) {
            if (!DPM.isApplicationHidden(admin, packageInfo)) {
                apps.add(packageInfo);
            }
        }
        return apps;
    }


    public static ArrayList<String> findHiddenApps(ArrayList<String> allApps, DevicePolicyManager DPM, ComponentName admin) {
        ArrayList<String> apps = new ArrayList<String>();

        for (String packageName : allApps) {
            if (DPM.isApplicationHidden(admin, packageName)) {
                apps.add(packageName);
            }
        }
        return apps;
    }

}
