package com.norvivel.android.mdm.safeclient.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.enterprise.PasswordChange;

/**
 * The app's device-admin rights: DevicePolicyManager calls made as MDMDeviceAdminReceiver.
 */
public class MDMDeviceAdmin {

    private static final String TAG = Constants.TAG_PREFFIX + "MDA";

    private final DevicePolicyManager manager;
    private final ComponentName component;

    public MDMDeviceAdmin(Context context) {
        manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        component = MDMDeviceAdminReceiver.getComponentName(context);
    }

    public static boolean isEnabled(Context context) {
        MDMDeviceAdmin admin = new MDMDeviceAdmin(context);
        return admin.manager.isAdminActive(admin.component);
    }

    /**
     * Gives up the device-admin rights, when held.
     */
    public static void disable(Context context) {
        MDMDeviceAdmin admin = new MDMDeviceAdmin(context);
        if (admin.manager.isAdminActive(admin.component)) {
            AppLog.i(TAG, "Removing device admin");
            admin.manager.removeActiveAdmin(admin.component);
        }
    }

    public ComponentName getComponent() {
        return component;
    }

    public DevicePolicyManager getManager() {
        return manager;
    }

    /**
     * 2 no password quality required, 1 the password meets the policies, 0 it does not, -1 when
     * this can't be read.
     */
    public int getPasswordCompliantCode() {
        try {
            return PasswordChange.buildPasswordCompliance(
                    manager.getPasswordQuality(component),
                    manager.isActivePasswordSufficient()
            );
        } catch (Throwable e) {
            AppLog.w(TAG, "getPasswordCompliantCode:" + e.getMessage());
            return -1;
        }
    }

    public void setPasswordQuality(int quality) {
        manager.setPasswordQuality(component, quality);
    }

    public void setPasswordMinimumLength(int length) {
        manager.setPasswordMinimumLength(component, length);
    }

    public void setPasswordMinimumLowerCase(int length) {
        manager.setPasswordMinimumLowerCase(component, length);
    }

    public void setPasswordMinimumUpperCase(int length) {
        manager.setPasswordMinimumUpperCase(component, length);
    }

    public void setPasswordMinimumLetters(int length) {
        manager.setPasswordMinimumLetters(component, length);
    }

    public void setPasswordMinimumNumeric(int length) {
        manager.setPasswordMinimumNumeric(component, length);
    }

    public void setPasswordHistoryLength(int length) {
        manager.setPasswordHistoryLength(component, length);
    }

    public void setPasswordExpirationTimeout(int timeout) {
        manager.setPasswordExpirationTimeout(component, timeout);
    }

    public void setMaximumTimeToLock(int timeMs) {
        manager.setMaximumTimeToLock(component, timeMs);
    }

    public void setMaximumFailedPasswordsForWipe(int num) {
        manager.setMaximumFailedPasswordsForWipe(component, num);
    }
}
