/*
 * Checks whether the password policy set by this admin is met, and raises or clears alert flags
 * through PolicyHelper. In a work profile it checks the parent profile first and then the device
 * itself. reset clears both password flags, WriteSettings and the stored screen timeout.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

public class AutolockPolicy {
    private static final String TAG = Constants.TAG_PREFFIX + "ALP";

    public static void checkPolicy() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());

        // WORK PROFILE
        try {
            if (AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                DevicePolicyManager parent = devicePolicyManager.getParentProfileInstance(admin);

                // A policy counts as set only when the required quality is above
                // PASSWORD_QUALITY_UNSPECIFIED, and the alert is raised only when the current
                // password does not meet it.
                boolean hasPolicy = (parent.getPasswordQuality(admin) > DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

                boolean showAlert = hasPolicy && !parent.isActivePasswordSufficient();

                PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD_PARENT, showAlert);
            }
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
        }

        // DEVICE
        try {
            // Runs in a work profile too, so both flags can be set at once; a failure here is
            // logged as an error, while a failure in the parent check only warns.
            boolean hasPolicy = (devicePolicyManager.getPasswordQuality(admin) > DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

            boolean showAlert = hasPolicy && !devicePolicyManager.isActivePasswordSufficient();

            PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD, showAlert);
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Unlike checkPolicy, this never queries DevicePolicyManager, and it also clears the
     * WriteSettings flag.
     */
    public static void reset() {
        MDMWrapper.getInstance().getDB().remove(Constants.Keys.ScreenTimeoutInSeconds.toString());
        PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
        PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD, false);
        PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD_PARENT, false);
    }

}
