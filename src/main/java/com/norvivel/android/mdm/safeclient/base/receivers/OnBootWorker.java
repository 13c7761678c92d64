/*
 * Runs ApplicationReset.trigger on a WorkManager background thread. start packs a mode string into
 * the work input and enqueues a one-time request under the unique name on-boot; doWork reads that
 * mode back and passes it on. Because the policy is REPLACE, enqueuing again replaces any pending
 * on-boot request, so only the latest mode runs.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.ServiceException;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.ApplicationReset;

public class OnBootWorker extends Worker {

    private static final String TAG = Constants.TAG_PREFFIX + "MUW";


    public OnBootWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Errors while building or enqueuing are logged and never thrown to the caller. WorkManager is
     * obtained from ApplicationContext.getContext(), not from the context argument.
     */
    public static void start(Context context, String mode){
        try {

            Data inputData = new Data.Builder()
                    .putString("mode", mode)
                    .build();

            OneTimeWorkRequest mirrorWork = new OneTimeWorkRequest.Builder(OnBootWorker.class)
                    .setInputData(inputData)
                    .build();

            WorkManager.getInstance(ApplicationContext.getContext()).enqueueUniqueWork("on-boot",
                    ExistingWorkPolicy.REPLACE, mirrorWork);

        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
            Log.w(TAG, "===============[ERROR]===============");
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLog.w(TAG, "===============[BEGIN]===============");

        Data mirrorOutput = new Data.Builder()
                .putString("result", "ok")
                .build();

        try {
            doWorkSafe();
            AppLog.w(TAG, "===============[END]===============");

        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
            AppLog.w(TAG, "===============[ERROR]===============");
        }

        return Result.success(mirrorOutput);
    }

    public void doWorkSafe() throws Exception, ServiceException {
        // mode is null when the request was built without that key.
        String mode = getInputData().getString("mode");
        ApplicationReset.trigger(mode);
    }
}
