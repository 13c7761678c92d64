/*
 * WorkManager worker that reads a "mode" value from its input data and switches packages on or off
 * in bulk through PackagerHelper.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.PackagerHelper;

public class AfwDayScheduleWorker extends Worker {
    private static final String TAG = Constants.TAG_PREFFIX + "ADSW";

    public AfwDayScheduleWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // The "mode" key must be present. Values other than "enable" or "disable" do nothing, and
        // the work still reports success.
        String mode = getInputData().getString("mode");

        if(mode.equals("enable")){
            Log.d(TAG, "### Enable mode worker received");
            PackagerHelper.enableAll();
        }
        else if(mode.equals("disable")){
            Log.d(TAG, "### Disable mode worker received");
            PackagerHelper.disableAll();
        }

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
