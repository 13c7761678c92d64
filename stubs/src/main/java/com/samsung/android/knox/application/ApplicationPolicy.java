// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.application.ApplicationPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.application;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.samsung.android.knox.AppIdentity;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationPolicy {

    private final Context context;
    private final Set<String> batteryWhiteList = new HashSet<>();
    private final Set<String> forceStopBlackList = new HashSet<>();
    private final Set<String> installedApks = new HashSet<>();

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    /** 0 on success, as the callers log it. */
    public synchronized int addPackageToBatteryOptimizationWhiteList(AppIdentity app) {
        batteryWhiteList.add(String.valueOf(app));
        return 0;
    }

    public synchronized boolean addPackagesToForceStopBlackList(List<String> packages) {
        forceStopBlackList.addAll(packages);
        return true;
    }

    /** The label of an installed package, null when it is not installed. */
    public String getApplicationName(String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Silent installation of an APK file; false when the file is not there. */
    public synchronized boolean installApplication(String apkPath, boolean installOnSdCard) {
        if (apkPath == null || !new File(apkPath).isFile()) {
            return false;
        }
        installedApks.add(apkPath);
        return true;
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        return getApplicationName(packageName) != null;
    }

    public void startApp(String packageName, String className) {
        Intent intent;
        if (className != null) {
            intent = new Intent().setClassName(packageName, className);
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
