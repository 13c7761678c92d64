/*
 * Periodic worker that looks up tomorrow's enabling and disabling times from AfwScheduler. When
 * both times are set, it schedules that day's run through triggerDaySchedule. It always reports
 * success, so WorkManager never retries it.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AfwScheduler;

public class AfwPeriodicScheduleWorker extends Worker {
    private static final String TAG = Constants.TAG_PREFFIX + "APSW";

    public AfwPeriodicScheduleWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "### Setting up next day scheduling");
        try{
            // A time of 0 means no schedule exists for that day. Both times must be non-zero, and
            // if either is 0 the day is skipped and only a debug line is logged.
            if(
                    AfwScheduler.getAfwEnablingTimeOfDay(AfwScheduler.getNextDayName()) != 0 &&
                            AfwScheduler.getAfwDisablingTimeOfDay(AfwScheduler.getNextDayName()) != 0
            ) {


                // The same next-day name is looked up again for the values actually passed, so
                // they match the ones checked above.
                AfwScheduler.triggerDaySchedule(
                        AfwScheduler.getAfwEnablingTimeOfDay(AfwScheduler.getNextDayName()),
                        AfwScheduler.getAfwDisablingTimeOfDay(AfwScheduler.getNextDayName()));
                Log.d(TAG, "### Setting up next day scheduling successfully");
            }
            else{
                Log.d(TAG, "### Enabling and Disabling time has not value. It might happend if there is not schedule set on that day. It is normal");
            }
        }
        catch(Exception e){
            // Errors are logged at debug level only. The method still returns success, so a failed
            // lookup waits for the next periodic run.
            Log.d(TAG, "### Exception Found: " + e.getMessage());
        }

        // Indicate whether the work finished successfully with the Result
        return ListenableWorker.Result.success();
    }
}
