/*
 * Applies call and roaming rules through DevicePhoneManager as the MDMDeviceAdminReceiver admin:
 * ending the current call, switching data roaming, and adding numbers to a number list.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DevicePhoneManager;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallPhoneRestrictionPolicy extends Call {

    public CallPhoneRestrictionPolicy(Payload payload, JSONObject p, String c, JSONObject a) {
        super(payload, p, c, a);
    }

    @Override
    public Call execute() {

        ComponentName admin = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DevicePhoneManager manager = new DevicePhoneManager();

        if (is("hangupCalling")) {
            manager.hangupCalling(admin);
        } else if (is("setRoamingData")) {
            // enable is inverted for the disable-style API: enable=true passes false, leaving
            // roaming data allowed.
            mustBeTrue(manager.setDataRoamingDisabled(admin, !getB("enable")));
        } else if (is("addMdmNumberList")) {
            // numbers arrives as one string and is converted by getArray; blockMode, isOutgoing
            // and isBlackList are passed through unchanged in that order.
            mustBeTrue(manager.addMdmNumberList(admin,
                    getArray(getS("numbers")),
                    getI("blockMode"),
                    getB("isOutgoing"),
                    getB("isBlackList")));
        } else {
            setFailure(Call.ErrorTag.UnknownFunction);
            getPayload().setErrorCode(411005);
        }

        return this;
    }
}
