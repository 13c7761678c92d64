/*
 * WorkManager job that, on each run, calls BootAwareHelper.callHome with the application context
 * and reports success with result "value". It reads nothing from its input data. An exception
 * thrown by callHome is not caught here and reaches WorkManager.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.BootAwareHelper;

public class BootAwareMainWorker extends Worker {

    private static final String TAG = Constants.TAG_PREFFIX + "BAMW";

    public BootAwareMainWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data outputData = null;
        Log.w(TAG, "Running main worker");
        outputData = new Data.Builder().putString("result", "value").build();

        BootAwareHelper.callHome(getApplicationContext());
        return Result.success(outputData);
    }
}
