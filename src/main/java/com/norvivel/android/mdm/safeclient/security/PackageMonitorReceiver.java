/*
 * Handles package broadcasts: it records an app-inventory change and builds a short JSON event for
 * the package (name, time, action, replacing flag, plus version data on additions and
 * replacements). It also updates shortcuts and managed-user records. Each event that passes the
 * checks is stored in app_update_history. The NotifyServerUpdates delay, in minutes, then decides
 * the next step. At 0 the receiver forces a server connection at once. Above 0 it queues the event
 * in app_updates and schedules one unique AppUpdateWorker run, replacing any pending one.
 */
package com.norvivel.android.mdm.safeclient.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.AppUpdateWorker;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.ShortcutHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.CallManagedUsers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PackageMonitorReceiver extends BroadcastReceiver {

    private static final int PACKAGE_CHANGED_NOTIIFICATION_ID = 34857;

    private static final String TAG = Constants.TAG_PREFFIX+"PMR";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // The timestamp is written before any check, so even intents with no action or no
            // package mark the inventory as changed.
            MDMWrapper.getInstance().getDB().putLong(Constants.Keys.AppInventoryChange.toString(), System.currentTimeMillis());
            if (action == null) {
                return;
            }
            // Package broadcasts carry a package:<name> data URI, and its scheme-specific part is
            // the name itself.
            String packageName = getPackageNameFromIntent(intent);
            if (TextUtils.isEmpty(packageName)) {
                return;
            }

            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            AppLog.i(TAG, "PackageMonitorReceiver " + packageName + " " + intent.getAction() + " " + replacing);
            // Delay in minutes with default 900; 0 means connect at once, and a negative value
            // leaves only the history record.
            long delay = MDM.DB().getLong(Constants.Keys.NotifyServerUpdates.name(), 900);

            Date date = new Date();

            String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);

            // Strips the platform prefix, so android.intent.action.PACKAGE_ADDED becomes
            // PACKAGE_ADDED for the checks below.
            String a = action.replace("android.intent.action.", "");

            JSONObject json = new JSONObject();
            json.put("pn", packageName);
            json.put("u", currentDate);
            json.put("ut", System.currentTimeMillis());
            json.put("a", a);
            json.put("r", replacing);

            if (a.equalsIgnoreCase("PACKAGE_ADDED")) {
                ArrayList<String> list = new ArrayList<>();
                list.add(packageName);
                ShortcutHelper.process(list);
            }

            // contains matches both PACKAGE_REMOVED and PACKAGE_FULLY_REMOVED, so these calls run
            // for each of those broadcasts that arrives.
            if (a.contains("REMOVED")) {
                ShortcutHelper.onApplicationUninstalled(packageName);
                CallManagedUsers.recordAppUninstalled(packageName);
            }

            // Each optional field is put in its own try, so a failure such as a label load error
            // keeps the other fields; a missing package is only logged.
            if (a.equalsIgnoreCase("PACKAGE_ADDED") || a.equalsIgnoreCase("PACKAGE_REPLACED")) {
                try {
                    CallManagedUsers.recordAppInstalled(packageName);
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(packageName, 0);
                    if (pi != null) {
                        try {
                            json.put("vc", pi.versionCode);
                        } catch (Throwable e) {
                        }
                        try {
                            json.put("vn", pi.versionName);
                        } catch (Throwable e) {
                        }
                        try {
                            json.put("name", pi.applicationInfo.loadLabel(pm));
                        } catch (Throwable e) {
                        }
                    }
                } catch (Throwable e) {
                    AppLog.w(TAG, e.getMessage(), e);
                }
            }

            // historyId is added after this push, so only the app_updates copy carries the history
            // row id.
            long historyId = MDM.DB().push("app_update_history", json.toString(), 0);
            json.put("historyId", historyId);

            if (delay == 0) {
                MDMWrapper.forceConnection(context, PeriodicScheduler.Source.AppUpdateResponse, false);
            } else if (delay > 0) {

                MDM.DB().push("app_updates", json.toString(), 0);

                Data data = new Data.Builder()
                        .putString("mode", "manual")
                        .build();

                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AppUpdateWorker.class)
                        .setInputData(data)
                        .setInitialDelay(delay * 60, TimeUnit.SECONDS)
                        .build();
                AppLog.w(TAG, "Launching app-update-worker in " + (delay * 60) + " seconds");

                // REPLACE cancels any pending app-update-worker, so each qualifying package event
                // restarts the countdown; rows pushed to app_updates earlier remain in the
                // database.
                WorkManager.getInstance(ApplicationContext.getContext())
                        .enqueueUniqueWork("app-update-worker", ExistingWorkPolicy.REPLACE, request);
            }
        } catch (Throwable e) {
            // Any failure in the handling above ends here and is only written to the log.
            MDMLogger.writeInfo(TAG, "[create alarm for GPS]= FAILED! = " + e.getMessage());
        }
    }


    /**
     * Returns null when the intent has no data URI, and onReceive treats that like an empty name.
     */
    private String getPackageNameFromIntent(Intent intent) {
        if (null == intent.getData()) {
            return null;
        }
        return intent.getData().getSchemeSpecificPart();
    }
}
