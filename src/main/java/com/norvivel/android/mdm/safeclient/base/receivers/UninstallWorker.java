package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;
import android.os.UserManager;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.ui.UninstallHelper;

/**
 * Runs a minute after work-profile provisioning was started from the personal side
 * (UninstallHelper.kick, mode "relaunch"). Once the work profile exists the client lives on in
 * it, so the personal copy asks the user to remove it.
 */
public class UninstallWorker extends Worker {

    private static final String TAG = Constants.TAG_PREFFIX + "UNW";

    public UninstallWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ApplicationContext.reinit();
        String mode = getInputData().getString("mode");
        AppLog.w(TAG, "===============[BEGIN " + mode + "]===============");
        String result = "noProfile";
        try {
            if ("relaunch".equals(mode)) {
                UserManager userManager = (UserManager) getApplicationContext().getSystemService(Context.USER_SERVICE);
                if (!userManager.isManagedProfile() && userManager.getUserProfiles().size() > 1) {
                    UninstallHelper.showNotification(getApplicationContext());
                    result = "notified";
                }
            }
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
            result = "error";
        }
        AppLog.w(TAG, "===============[END " + result + "]===============");
        return Result.success(new Data.Builder().putString("result", result).build());
    }
}
