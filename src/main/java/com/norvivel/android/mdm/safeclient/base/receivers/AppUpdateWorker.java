/*
 * Records package-update events in the local "app_updates" collection and, when run as a
 * WorkManager job, uploads them to the mobile service endpoint. saveMDM writes an entry tagged
 * "MDM_APK" with the package name and two timestamps. Entries with any other "a" value are treated
 * as ordinary updates. doWorkSafe reads every entry and drops those older than a day. It discards
 * an ordinary entry when the same package has an MDM entry within a minute of it, and posts the
 * rest as one "newAppUpdates" command. Entries are deleted only after the server answers success,
 * so a failed post leaves them for the next run.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.WebServicesHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.ui.JS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdateWorker extends Worker {

    private final Context mContext;
    private final static long UPDATE_INTERVAL_IN_MILLISECONDS = 500;
    /**
     * Derived as half the update interval: 500 / 2 = 250 ms.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =  UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private static final String TAG = Constants.TAG_PREFFIX + "AUW";

    public AppUpdateWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        mContext = context;
    }

    /**
     * Stores one marker entry per call. It keeps both a readable local time "u" and epoch millis
     * "ut", and doWorkSafe compares only "ut". Any failure, including JSON or database errors, is
     * logged as a warning and swallowed, so callers never see an exception.
     */
    public static void saveMDM(String packageName) {
        try {
            JSONObject jo = new JSONObject();
            Date date = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            jo.put("u",formatter.format(date));
            jo.put("ut", System.currentTimeMillis());
            jo.put("a", "MDM_APK");
            jo.put("pn", packageName);
            MDM.DB().push("app_updates", jo.toString() ,0);
            AppLog.i(TAG, "Storing " + jo.toString());
        } catch (Throwable ex) {
            AppLog.w(TAG, ex.getMessage());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Data outputData = new Data.Builder().putString("result", "ok").build();
        try {
            doWorkSafe();
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
        }
        return Result.success(outputData);
    }

    public void doWorkSafe() throws Exception {
        AppLog.i(TAG, "===============[START]===============");

        JSONArray updates = new JSONArray();
        ArrayList<NoSQLObject> others = new ArrayList<NoSQLObject>();
        ArrayList<NoSQLObject> mdmItems = new ArrayList<NoSQLObject>();

        // Loads the whole collection. MDM markers and ordinary updates share it and are split by
        // the "a" field below.
        LinkedList<NoSQLObject> items = MDM.DB().getAll("app_updates");

        HashMap<String, Long> packages = new HashMap<String, Long>();

        long current = System.currentTimeMillis();
        for (NoSQLObject item: items) {
            JSONObject jo = new JSONObject(item.getValue());
            // Age in ms. For example, an entry saved 25 hours ago gives 90,000,000 ms, which is
            // above the 86,400,000 ms limit, so it is deleted.
            long  offset = current - JS.l(jo, "ut");
            if (offset > 24 * 60 * 60 * 1000) {
                // erase entries older than 24hr
                MDM.DB().delete("app_updates", (int)item.getId());
                continue;
            }

            String app = JS.s(jo, "a");
            // MDM markers are never sent themselves. They are kept for deletion after a successful
            // post and indexed by package name; if a package has several markers, the one read
            // last wins in the map.
            if (app.equalsIgnoreCase("MDM_APK")) {
                mdmItems.add(item);
                String pn = JS.s(jo, "pn");
                packages.put(pn, JS.l(jo,"ut"));
                AppLog.i(TAG, "Package map " + pn + "=>" + JS.l(jo,"ut"));
            } else {
                others.add(item);
            }
        }
        for (NoSQLObject item: others) {
            JSONObject jo = new JSONObject(item.getValue());
            String pn = JS.s(jo, "pn");
            if (packages.containsKey(pn)) {
                Long mdmLastUpdateTime = packages.get(pn);
                long delta = JS.l(jo,"ut") - mdmLastUpdateTime;
                AppLog.i(TAG, "Package recent " + pn + " delta " + delta);
                // An ordinary update within one minute either side of an MDM marker for the same
                // package is deleted without being sent. For example, ut 1,000,030,000 against a
                // marker at 1,000,000,000 gives a delta of 30,000, under 60,000.
                if (Math.abs(delta) < 1 * 60 * 1000) {
                    AppLog.i(TAG, "Package removing " + pn);
                    MDM.DB().delete("app_updates", (int)item.getId());
                    continue;
                }
            }
            // Collected for deletion on success, while its parsed JSON goes into the payload.
            mdmItems.add(item);
            updates.put(jo);
        }
        // Nothing is posted when only MDM markers or dropped duplicates remain, so those markers
        // stay until they age out or a later post succeeds.
        if (updates.length() > 0) {
            JSONObject command = new JSONObject();
            command.put("action", "newAppUpdates");
            command.put("updates", updates);

            AppLog.i(TAG, "Sending app updates:" + command.toString());
            JSONObject response = WebServicesHelper.post(WebServicesHelper.getMobileServiceEndPoint(), command, WebServicesHelper.buildAuth());
            // A null response or any status other than success leaves every entry in place for the
            // next run.
            if (response != null && JS.s(response, "status").equalsIgnoreCase("success")) {
                for (NoSQLObject item: mdmItems) {
                    MDM.DB().delete("app_updates", (int) item.getId());
                }
                // The server can ask for an immediate connection through the boolean "connect"
                // field.
                if (JS.b(response, "connect")) {
                    MDMWrapper.forceConnection(mContext, PeriodicScheduler.Source.AppUpdateResponse, false);
                }
            }
            // Triggered after any post attempt, whether it succeeded or not.
            PeriodicScheduler.trigger(PeriodicScheduler.Source.AppUpdateResponse);
        }
        AppLog.w(TAG, "===============[DONE]===============");
    }

}
