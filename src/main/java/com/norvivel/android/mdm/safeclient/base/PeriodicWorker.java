/*
 * Schedules two repeating WorkManager jobs. BackgroundMainWorker runs under the unique name
 * "periodic" and only with a connected network; OfflineMainWorker runs under "offline" with no
 * network requirement. Each job gets its mode as input data under "mode". start() first cancels
 * all of the app's work and then enqueues both jobs with REPLACE, so calling it again still leaves
 * one job of each kind.
 */
package com.norvivel.android.mdm.safeclient.base;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.norvivel.android.mdm.safeclient.base.receivers.BackgroundMainWorker;
import com.norvivel.android.mdm.safeclient.base.receivers.OfflineMainWorker;

import java.util.concurrent.TimeUnit;

public class PeriodicWorker {

    static public void start(Context context) {
        // periodic worker, needs a network connection
        Data inputData =
                new Data.Builder()
                        .putString("mode", "periodic")
                        .build();


        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();


        // WorkManager's minimum periodic interval is 15 minutes, so this 5-minute request is
        // raised to 15, and each job runs at most about every 15 minutes.
        PeriodicWorkRequest periodicRequest
                = new PeriodicWorkRequest.Builder(BackgroundMainWorker.class, 5, TimeUnit.MINUTES)
                .setInputData(inputData)
                .setConstraints(constraints)
                .build();
        // Cancels every job this app has enqueued with WorkManager, not only these two, so any
        // work scheduled elsewhere before start() is dropped.
        WorkManager.getInstance(context).cancelAllWork();
        WorkManager.getInstance(context).cancelUniqueWork("periodic");
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("periodic", ExistingPeriodicWorkPolicy.REPLACE, periodicRequest);
        // offline worker
        Data inputData2 =
                new Data.Builder()
                        .putString("mode", "offline")
                        .build();

        Constraints constraints2 = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build();

        PeriodicWorkRequest periodicRequest2
                = new PeriodicWorkRequest.Builder(OfflineMainWorker.class, 5, TimeUnit.MINUTES)
                .setInputData(inputData2)
                .setConstraints(constraints2)
                .build();

        WorkManager.getInstance(context).cancelUniqueWork("offline");
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("offline", ExistingPeriodicWorkPolicy.REPLACE, periodicRequest2);
    }

    /**
     * Matches the unique name and mode value in start(), which uses the literal instead of this
     * constant, so both must be changed together.
     */
    public final static String PERIODIC = "periodic";

}
