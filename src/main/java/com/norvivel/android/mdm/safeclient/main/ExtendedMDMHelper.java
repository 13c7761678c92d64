/*
 * Detects once whether the vendor device-control API can be used and caches the answer in
 * huaweiMDM. getVersion uses that check to add the vendor API version as "emui_version" to the
 * outgoing parameters.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.content.ComponentName;
import android.content.Context;

import com.huawei.android.app.VersionInfo;
import com.huawei.android.app.admin.DeviceControlManager;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;

class ExtendedMDMHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "EMH";

    /**
     * Null means not yet checked; the first isHuaweiMDM call stores the result for the rest of the
     * process, and since the field is public, other code can also set or reset it.
     */
    public static Boolean huaweiMDM = null;

    public static void getVersion(HTTPURLParameter parameters, Context context) {

        try {
            if (isHuaweiMDM()) {
                String version = VersionInfo.getApiVersion();
                parameters.addParameter("emui_version", version);
            }
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    /**
     * Returns true only outside a work profile, when the manufacturer matches "HUAWEI" ignoring
     * case and the isRooted probe does not throw; any exception leaves the result false. A false
     * result is cached too, so the probe is not retried.
     */
    public static boolean isHuaweiMDM() {

        if (huaweiMDM != null) return huaweiMDM.booleanValue();
        boolean toreturn = false;
        try {

            MDMDeviceInfo mdmDeviceInfo = new MDMDeviceInfo(ApplicationContext.getContext());
            String manufacturer = mdmDeviceInfo.getManufacturer();
            if (!AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                if ("HUAWEI".equalsIgnoreCase(manufacturer)) {
                    ComponentName admin = new ComponentName(ApplicationContext.getContext(), MDMDeviceAdminReceiver.class);
                    // throws when the Huawei MDM API is not available
                    new DeviceControlManager().isRooted(admin);
                    toreturn = true;
                }
            }
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
        }
        huaweiMDM = toreturn;
        return huaweiMDM;
    }

}
