/*
 * Runs the main periodic service loop as a WorkManager job for enrolled devices. Each run
 * reinitialises the application context and skips all work if the device is not enrolled.
 * Otherwise it executes AppService once and records the finish time under
 * LastServiceLoopFinishedAt. A class-wide lock keeps runs one at a time within the process, and
 * begin and end markers are logged with the "mode" input value.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.helpers.SMSHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;

public class BackgroundMainWorker extends Worker {

    private static final String TAG = Constants.TAG_PREFFIX + "BGMW";

    /**
     * Static, so it is shared by all instances and two runs never overlap within the process.
     */
    static final Object mutex = new Object();

    public BackgroundMainWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        synchronized(mutex){
            return getResult();
        }
    }

    private Result getResult() {
        Data outputData = null;
        Data inputData = null;
        // Called before anything else, including the enrolment check.
        ApplicationContext.reinit();

        try {
            inputData = getInputData();
            onLog(inputData, "===============[BEGIN ");

            if (!SMSHelper.isEnrolled()) {
                Log.w(TAG, "===============[SKIP as not enrolled - " + inputData.getString("mode") + "]=============== " + AFWHelper.isWorkProfile(getApplicationContext()) + ":" + ApplicationContext.getContext().getString(R.string.app_version));
                AppLog.i(TAG, "[LOOP] not enrolled");
                outputData = new Data.Builder().putString("result", "notEnrolled").build();
                // Returning inside the try still runs the finally block, so the END marker is
                // logged for skipped runs too.
                return Result.success(outputData);
            }
            try {
                // Errors from the loop are only logged, so the finish time below is still recorded
                // after a failed loop. A failure to write that timestamp is ignored.
                new AppService().execute();
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
            try {
                MDMWrapper.getInstance().getDB().setLong(Constants.Keys.LastServiceLoopFinishedAt.name(), System.currentTimeMillis());
            } catch (Throwable t) {

            }
        } finally {
            onLog(inputData, "===============[END   ");
        }

        outputData = new Data.Builder().putString("result", "value").build();

        return Result.success(outputData);
    }

    /**
     * inputData is still null when getInputData itself threw, and in that case "?" is logged in
     * place of the mode.
     */
    private void onLog(Data inputData, String direction) {
        if (inputData == null) {
            AppLog.i(TAG, direction+"?]=============== ");
            // In that case the marker also goes to the system log when the build is not verbose.
            if (!Release.VERBOSE) {
                Log.w(TAG,  direction+"?]=============== ");
            }
            return;
        }
        AppLog.w(TAG, direction+ inputData.getString("mode") + "]=============== ");
    }

    @Override
    public void onStopped() {

    }
}
