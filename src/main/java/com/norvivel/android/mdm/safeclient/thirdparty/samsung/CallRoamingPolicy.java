/*
 * Reads or sets the four Knox roaming restrictions (data, push, sync and voice calls) named by the
 * call's function. Queries hand the Knox boolean to returnBoolean. Setters apply the 'enable'
 * argument, and any other name is marked as an unknown-function failure with an error code on the
 * payload.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.restriction.RoamingPolicy;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallRoamingPolicy extends Call {
    public CallRoamingPolicy(Payload payload, JSONObject container, String keyName, JSONObject json) {
        super(payload, container, keyName, json);
    }

    @Override
    public Call execute() {
        // The policy always comes from the default device manager; there is no parent or
        // compatibility variant here.
        RoamingPolicy roamingPolicy = KNOX3.enterprise().getRoamingPolicy();
        if (is("isRoamingDataEnabled")) {
            returnBoolean(roamingPolicy.isRoamingDataEnabled());
        } else if (is("isRoamingPushEnabled")) {
            returnBoolean(roamingPolicy.isRoamingPushEnabled());
        } else if (is("isRoamingSyncEnabled")) {
            returnBoolean(roamingPolicy.isRoamingSyncEnabled());
        } else if (is("isRoamingVoiceCallsEnabled")) {
            returnBoolean(roamingPolicy.isRoamingVoiceCallsEnabled());
        } else if (is("setRoamingData")) {
            // Setters read only the 'enable' argument, and no returnBoolean or mustBeTrue follows
            // them.
            roamingPolicy.setRoamingData(this.getB("enable"));
        } else if (is("setRoamingPush")) {
            roamingPolicy.setRoamingPush(this.getB("enable"));
        } else if (is("setRoamingSync")) {
            roamingPolicy.setRoamingSync(this.getB("enable"));
        } else if (is("setRoamingVoiceCalls")) {
            roamingPolicy.setRoamingVoiceCalls(this.getB("enable"));
        } else {
            this.setFailure(ErrorTag.UnknownFunction);
            this.getPayload().setErrorCode(411005);
        }
        return this;
    }
}
