package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.daemon.AllTimePeriodic;
import com.norvivel.android.mdm.safeclient.helpers.SMSHelper;

/**
 * The "offline" pass: it has no network constraint, so the checks that need no server (SIM
 * change, connectivity change policy) also run while the device is offline.
 */
public class OfflineMainWorker extends Worker {

    private static final String TAG = Constants.TAG_PREFFIX + "OFMW";

    public OfflineMainWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ApplicationContext.reinit();
        String mode = getInputData().getString("mode");
        AppLog.i(TAG, "===============[BEGIN " + mode + "]===============");
        try {
            if (!SMSHelper.isEnrolled()) {
                AppLog.i(TAG, "[OFFLINE] not enrolled");
                return Result.success(new Data.Builder().putString("result", "notEnrolled").build());
            }
            AllTimePeriodic.run();
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
        } finally {
            AppLog.i(TAG, "===============[END   " + mode + "]===============");
        }
        return Result.success(new Data.Builder().putString("result", "value").build());
    }
}
