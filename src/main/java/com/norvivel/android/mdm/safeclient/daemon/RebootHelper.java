/*
 * Reboots the device using whichever mechanism matches it. Samsung devices use SAFE, Huawei
 * devices use HuaweiHelper, and device-owner setups fall back to DevicePolicyManager. When the
 * platform reboot fails, the request is recorded as a Reboot flag instead of being thrown.
 */
package com.norvivel.android.mdm.safeclient.daemon;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.exceptions.DeviceException;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.huawei.config.HuaweiHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;

class RebootHelper {
    public static final String TAG = Constants.TAG_PREFFIX + "RH";

    /**
     * "samsung" must match exactly, while "huawei" ignores case. A device that matches neither and
     * is not device owner is not rebooted and no error is raised.
     */
    public static void reboot(final Context context) throws DeviceException {
        MDMDeviceInfo info = new MDMDeviceInfo(context);
        final String manufacturer = info.getManufacturer();

        if (manufacturer.equals("samsung")) {
            SAFE.reboot(context);
        } else if (manufacturer.equalsIgnoreCase("huawei")) {
            HuaweiHelper.reboot(context);
        } else if (AFWHelper.isDeviceOwner(context)) {
            rebootDeviceOwner(context);
        }
    }

    /**
     * DevicePolicyManager.reboot requires device-owner rights.
     */
    public static void rebootDeviceOwner(final Context context) {
        try {
            DevicePolicyManager manager =
                    (DevicePolicyManager) context.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
            manager.reboot(admin);
        } catch (Throwable e) {
            // Any failure, including a missing device-owner role, sets the Reboot flag and logs a
            // warning instead of propagating.
            MDMWrapper.setFlag(Constants.Flags.Reboot.name(), context);
            AppLog.w(TAG, e.getMessage(),e);
        }
    }
}
