package com.norvivel.android.mdm.safeclient.security;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.enterprise.PasswordChange;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

/**
 * The app's device-admin receiver: the admin component of every DevicePolicyManager call and of
 * the provisioning intents.
 */
public class MDMDeviceAdminReceiver extends DeviceAdminReceiver {

    private static final String TAG = Constants.TAG_PREFFIX + "DAR";

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context, MDMDeviceAdminReceiver.class);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        AppLog.i(TAG, "Device admin enabled");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        AppLog.w(TAG, "Device admin disabled");
        MDMWrapper.setFlag(Constants.Flags.LastDeviceAdminDisabled.toString(), context);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent, UserHandle user) {
        PasswordChange.onPasswordChanged(context, user);
    }

    /**
     * Runs the post-provisioning steps once, then opens the main screen.
     */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        AppLog.i(TAG, "onProfileProvisioningComplete");

        PostProvisioningTask task = new PostProvisioningTask(context);
        if (!task.performPostProvisioningOperations(intent)) {
            return;
        }

        Intent launch = task.getPostProvisioningLaunchIntent(intent);
        if (launch != null) {
            context.startActivity(launch);
        } else {
            AppLog.w(TAG, "No launch intent after provisioning");
        }
    }
}
