package com.norvivel.android.mdm.safeclient.ui;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.documents.ManagedUsers;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;

import org.json.JSONObject;

/**
 * Keeps the stored secondary user (documents.ManagedUsers) in step with the device: a managed
 * user that is gone (an ephemeral user logged out, or removed) is no longer reported as ready.
 */
public class SecondaryUserHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "SUH";

    /**
     * Each service pass, on the device owner only (it alone can list the secondary users).
     */
    public static void onBackgroundWorker() {
        Context context = ApplicationContext.getContext();
        if (!AFWHelper.isDeviceOwner(context)) {
            return;
        }
        try {
            JSONObject creation = JS.parse(MDM.DB().getString(ManagedUsers.SECONDARY_PROFILE_CREATION_STATUS, null));
            if (!"READY".equalsIgnoreCase(JS.s(creation, "status"))) {
                return;
            }
            long userId = JS.l(creation, "userId");
            DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            for (UserHandle user : manager.getSecondaryUsers(MDMDeviceAdminReceiver.getComponentName(context))) {
                if (userManager.getSerialNumberForUser(user) == userId) {
                    return;
                }
            }
            AppLog.i(TAG, "secondary user " + userId + " removed");
            MDM.DB().setString(ManagedUsers.SECONDARY_PROFILE_CREATION_STATUS, "{\"status\":\"INVALID\"}");
            MDM.DB().setLong(Constants.Keys.LastUserRemovedAt.name(), System.currentTimeMillis());
            MDMWrapper.forceConnection(context, PeriodicScheduler.Source.UserRemoved, false);
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
        }
    }
}
