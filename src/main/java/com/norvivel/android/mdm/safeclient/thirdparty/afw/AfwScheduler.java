package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.AfwDayScheduleWorker;
import com.norvivel.android.mdm.safeclient.base.receivers.AfwPeriodicScheduleWorker;
import com.norvivel.android.mdm.safeclient.ui.JS;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Android Enterprise day schedule: on each day apps are enabled at one time of day and suspended
 * at another. The schedule is stored as {"monday":{"enable":480,"disable":1080}, ...}: times are
 * minutes after midnight, and 0 means no schedule that day.
 */
public class AfwScheduler {

    private static final String TAG = Constants.TAG_PREFFIX + "AFWS";

    private static final String SCHEDULE = "AfwDaySchedule";
    private static final String PERIODIC = "afw-periodic-schedule";

    /**
     * English lower-case name of tomorrow, as the schedule is keyed ("monday" ... "sunday").
     */
    public static String getNextDayName() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        return dayName(tomorrow);
    }

    public static int getAfwEnablingTimeOfDay(String dayName) {
        return JS.i(JS.doc(load(), dayName), "enable");
    }

    public static int getAfwDisablingTimeOfDay(String dayName) {
        return JS.i(JS.doc(load(), dayName), "disable");
    }

    /**
     * True when a day schedule is stored.
     */
    public static boolean isScheduled() {
        return load().length() > 0;
    }

    /**
     * Starts the daily worker that sets up each next day, and sets up what is left of today.
     */
    public static void run() {
        AppLog.i(TAG, "run [BEGIN]");
        PeriodicWorkRequest daily = new PeriodicWorkRequest.Builder(AfwPeriodicScheduleWorker.class, 1, TimeUnit.DAYS)
                .build();
        WorkManager.getInstance(ApplicationContext.getContext())
                .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, daily);

        String today = dayName(Calendar.getInstance());
        int enable = getAfwEnablingTimeOfDay(today);
        int disable = getAfwDisablingTimeOfDay(today);
        if (enable != 0 && disable != 0) {
            schedule(0, "enable", enable);
            schedule(0, "disable", disable);
        }
        AppLog.i(TAG, "run [END]");
    }

    /**
     * Sets up tomorrow's enabling and disabling at the given minutes after midnight.
     */
    public static void triggerDaySchedule(int enablingTimeOfDay, int disablingTimeOfDay) {
        schedule(1, "enable", enablingTimeOfDay);
        schedule(1, "disable", disablingTimeOfDay);
    }

    /**
     * One worker per day and mode; a time already past is left out.
     */
    private static void schedule(int dayOffset, String mode, int minuteOfDay) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, dayOffset);
        at.set(Calendar.HOUR_OF_DAY, 0);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.MINUTE, minuteOfDay);
        long delay = at.getTimeInMillis() - System.currentTimeMillis();
        if (delay < 0) {
            AppLog.i(TAG, mode + " at " + minuteOfDay + " already passed");
            return;
        }

        String name = "afw-day-" + mode + "-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(at.getTime());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AfwDayScheduleWorker.class)
                .setInputData(new Data.Builder().putString("mode", mode).build())
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance(ApplicationContext.getContext())
                .enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request);
        AppLog.i(TAG, "scheduled " + name + " in " + (delay / 1000) + " s");
    }

    private static String dayName(Calendar day) {
        return new SimpleDateFormat("EEEE", Locale.US).format(day.getTime()).toLowerCase(Locale.US);
    }

    private static JSONObject load() {
        return JS.parse(MDM.DB().getString(SCHEDULE, null));
    }
}
