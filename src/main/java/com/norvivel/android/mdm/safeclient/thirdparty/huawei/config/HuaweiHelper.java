package com.norvivel.android.mdm.safeclient.thirdparty.huawei.config;

import android.content.Context;

import com.huawei.android.app.admin.DeviceControlManager;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;

public class HuaweiHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "HWH";

    /**
     * Reboots through the Huawei device admin API; a device without it only logs the failure.
     */
    public static void reboot(Context context) {
        try {
            new DeviceControlManager().rebootDevice(MDMDeviceAdminReceiver.getComponentName(context));
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
        }
    }
}
