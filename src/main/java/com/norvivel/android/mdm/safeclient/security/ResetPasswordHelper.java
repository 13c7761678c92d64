/*
 * Resets the device password by the path that fits how the device is managed. On a device
 * AFWHelper reports as normal, reset first tries the Knox base password policy on SDK above 23. If
 * that throws, it falls back to a plain DevicePolicyManager reset, and resetNative skips Knox
 * altogether. On other devices both methods use the reset token from
 * ResetPasswordTokenPolicyHelper together with the admin component.
 */
package com.norvivel.android.mdm.safeclient.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.enterprise.PasswordChange;
import com.norvivel.android.mdm.safeclient.main.ResetPasswordTokenPolicyHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import java.io.IOException;

public class ResetPasswordHelper {
    private static final String TAG = Constants.TAG_PREFFIX+"RPH";

    public static boolean reset(String newPassword, int minLength, DevicePolicyManager policy) {
        boolean success = false;

        Context context = ApplicationContext.getContext();

        if (AFWHelper.isNormalDevice(context)) {
            // Knox is tried only above SDK 23; any Throwable, such as Knox being unavailable, is
            // logged and control falls through to PasswordChange.reset.
            if (Release.SDK_INT > 23) {
                try {

                    // Whatever Knox returns, even false, is returned directly without trying the
                    // other path.
                    return PasswordChange.resetPasswordWithKnox(KNOX3.enterprise().getBasePasswordPolicy(),
                            newPassword, minLength);
                } catch (Throwable e) {
                    AppLog.e(TAG, "lock with KNOX failed: " + e.getMessage());
                }
            }
            success = PasswordChange.reset(policy, newPassword, minLength, false);
        } else {
            final ComponentName component = MDMDeviceAdminReceiver.getComponentName(context);


            try {
                // An empty password is turned into null before the token call, so "" and null
                // reach PasswordChange the same way.
                if (StringHelper.isEmpty(newPassword))
                    newPassword = null;
                byte[] token = ResetPasswordTokenPolicyHelper.getToken();
                success = PasswordChange.resetPasswordWithToken(policy, component, newPassword, token, minLength, false);
                AppLog.i(TAG, "Using token to reset password:" + success);
            } catch (IOException e) {
                success = false;
                AppLog.e(TAG, "reset password failed:" + e.getMessage());
            }
        }

        return success;
    }

    /**
     * Makes the same choice as reset but without the Knox attempt; the result is only logged on
     * the token path and is not returned.
     */
    public static void resetNative(String newPassword, int minLength, DevicePolicyManager policy ) {
        boolean success = false;

        Context context = ApplicationContext.getContext();

        if (AFWHelper.isNormalDevice(context)) {
            success = PasswordChange.reset(policy, newPassword, minLength, false);
        } else {
            final ComponentName component = MDMDeviceAdminReceiver.getComponentName(context);

            try {
                if (StringHelper.isEmpty(newPassword))
                    newPassword = null;
                byte[] token = ResetPasswordTokenPolicyHelper.getToken();
                success = PasswordChange.resetPasswordWithToken(policy, component, newPassword, token, minLength, false);
                AppLog.i(TAG, "Using token to reset password:" + success);
            } catch (IOException e) {
                success = false;
                AppLog.e(TAG, "reset password failed:" + e.getMessage());
            }
        }
    }
}
