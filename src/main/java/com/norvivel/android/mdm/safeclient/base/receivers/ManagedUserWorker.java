package com.norvivel.android.mdm.safeclient.base.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.os.UserManager;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.documents.ManagedUsers;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.ui.JS;

import org.json.JSONObject;

/**
 * Creates the managed secondary user that ManagedUsers asked for ("managed-user"). Input
 * activationCode is the server's secondary-user-login answer, with the user settings under
 * "response"; the outcome is stored as the profile creation status that "isProfileReady" reports.
 */
public class ManagedUserWorker extends Worker {

    private static final String TAG = Constants.TAG_PREFFIX + "MUWK";

    public ManagedUserWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ApplicationContext.reinit();
        AppLog.w(TAG, "===============[BEGIN]===============");
        JSONObject status = new JSONObject();
        try {
            JSONObject answer = JS.parse(getInputData().getString("activationCode"));
            JSONObject settings = JS.doc(answer, "response");
            Context context = getApplicationContext();

            DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);

            // the new user's admin enrols with the activation payload, as a provisioned profile does
            PersistableBundle extras = new PersistableBundle();
            extras.putString("activation", JS.s(settings, "activationPayload"));
            extras.putString("profileName", JS.s(settings, "username"));

            int flags = 0;
            if (JS.b(settings, "skipSetupWizard")) {
                flags |= DevicePolicyManager.SKIP_SETUP_WIZARD;
            }
            if (JS.b(settings, "ephemeral")) {
                flags |= DevicePolicyManager.MAKE_USER_EPHEMERAL;
            }
            if (JS.b(settings, "leaveAllAppsEnabled")) {
                flags |= DevicePolicyManager.LEAVE_ALL_SYSTEM_APPS_ENABLED;
            }

            UserHandle user = manager.createAndManageUser(admin, JS.s(settings, "username"), admin, extras, flags);
            if (user == null) {
                throw new IllegalStateException("user not created");
            }
            manager.startUserInBackground(admin, user);

            long serial = ((UserManager) context.getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(user);
            JS.putS(status, "status", "READY");
            JS.putL(status, "userId", serial);
            MDM.DB().setLong(ManagedUsers.SECONDARY_PROFILE_USER, serial);
            if (!JS.s(settings, "token").isEmpty()) {
                MDM.DB().setString(ManagedUsers.SECONDARY_PROFILE_TOKEN, JS.s(settings, "token"));
            }
            AppLog.i(TAG, "managed user created:" + serial);
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
            JS.putS(status, "status", "ERROR");
            JS.putS(status, "errorMessage", e.getMessage());
            JS.putS(status, "errorException", e.getClass().getCanonicalName());
        }
        MDM.DB().setString(ManagedUsers.SECONDARY_PROFILE_CREATION_STATUS, status.toString());
        AppLog.w(TAG, "===============[END]===============");
        return Result.success(new Data.Builder().putString("result", JS.s(status, "status")).build());
    }
}
