/*
 * Adds package names to, or removes them from, the DisabledDeactivateMdm list through
 * DevicePackageManager as the MDMDeviceAdminReceiver admin. The names come from
 * getStringArray("packageNames"), and any other function name records UnknownFunction with error
 * 411005.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DevicePackageManager;
import com.huawei.android.app.admin.DeviceSettingsManager;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallDevicePackageManager extends Call {


    public CallDevicePackageManager(Payload payload, JSONObject p, String c, JSONObject a) {
        super(payload, p, c, a);
    }

    @Override
    public Call execute() {

        DevicePackageManager manager = new DevicePackageManager();
        ComponentName admin = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);

        DeviceSettingsManager settingsManager = new DeviceSettingsManager();

        if (is("addDisabledDeactivateMdmPackages")) {
            // The manager's response is not inspected in either branch, unlike the handlers that
            // pass results to mustBeTrue.
            manager.addDisabledDeactivateMdmPackages(admin, getStringArray("packageNames"));
        } else if (is("removeDisabledDeactivateMdmPackages")) {
            manager.removeDisabledDeactivateMdmPackages(admin, getStringArray("packageNames"));
        } else {
            getPayload().setErrorCode(411005);
            setFailure(Call.ErrorTag.UnknownFunction);
        }

        return this;
    }

}
