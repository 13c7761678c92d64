/*
 * Applies password rules through DevicePasswordManager and the password echo setting through
 * DeviceSettingsManager, both as MDMDeviceAdminReceiver. Each rule answers to two function names
 * but reads its value from one fixed key.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DevicePasswordManager;
import com.huawei.android.app.admin.DeviceSettingsManager;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallDevicePasswordManager extends Call {

    public CallDevicePasswordManager(Payload payload, JSONObject p, String c, JSONObject a) {
        super(payload, p, c, a);
    }

    @Override
    public Call execute() {

        ComponentName admin = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DevicePasswordManager manager = new DevicePasswordManager();
        DeviceSettingsManager settingsManager = new DeviceSettingsManager();
        if (is("maximumNumericSequenceLength") || is("setPasswordNumSequenceMaxLength")) {
            // Both aliases read maximumNumericSequenceLength, so a call named
            // setPasswordNumSequenceMaxLength must still send its value under that key.
            manager.setPasswordNumSequenceMaxLength(admin, getI("maximumNumericSequenceLength"));
        } else if (is("maximumCharacterOccurrences")|| is("setPasswordRepeatMaxLength")) {
            manager.setPasswordRepeatMaxLength(admin, getI("maximumCharacterOccurrences"));
        } else if (is("setPasswordChangeTimeout") || is("setPasswordChangeExtendTime")) {
            // Either name reads the timeout as a long from the key timeout.
            manager.setPasswordChangeExtendTime(admin, getL("timeout"));
        } else if (is("passwordVisibilityEnabled") || is("setEchoPasswordDisabled")) {
            // passwordVisibilityEnabled=true becomes setEchoPasswordDisabled(false), keeping echo
            // on; this is the only branch here whose result goes to mustBeTrue.
            mustBeTrue(settingsManager.setEchoPasswordDisabled(admin, !getB("passwordVisibilityEnabled")));
        } else {
            getPayload().setErrorCode(411005);
            setFailure(Call.ErrorTag.UnknownFunction);
        }

        return this;
    }
}
