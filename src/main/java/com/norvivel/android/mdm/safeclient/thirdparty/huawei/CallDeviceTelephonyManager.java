/*
 * Turns the second SIM slot, or mobile data on that slot, on or off through DeviceTelephonyManager
 * as MDMDeviceAdminReceiver, passing the manager's result to mustBeTrue.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DeviceTelephonyManager;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallDeviceTelephonyManager extends Call {

    public CallDeviceTelephonyManager(Payload payload, JSONObject p, String c, JSONObject a) {
        super(payload, p, c, a);
    }

    @Override
    public Call execute() {

        ComponentName admin = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DeviceTelephonyManager manager = new DeviceTelephonyManager();
        if (is("setSlot2Disable")) {
            // The disable-style APIs take the inverse of enable: enable=false passes true and
            // disables slot 2; both branches follow this rule.
            mustBeTrue(manager.setSlot2Disable(admin, !getB("enable")));
        } else if (is("setSlot2DataDisable")) {
            mustBeTrue(manager.setSlot2DataDisable(admin, !getB("enable")));

        } else {
            setFailure(Call.ErrorTag.UnknownFunction);
            getPayload().setErrorCode(411005);
        }

        return this;
    }
}
