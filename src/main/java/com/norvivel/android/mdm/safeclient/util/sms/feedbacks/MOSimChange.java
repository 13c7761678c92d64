package com.norvivel.android.mdm.safeclient.util.sms.feedbacks;

import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;

/**
 * The SMS the device sends to the server's feedback number when its SIM changed
 * (mobile originated, like the "PHONE-CHECK" message): "SIM-CHANGE <device id> <change>",
 * the change being "<stored SIM> => <current SIM>".
 */
public class MOSimChange {

    private final String text;

    public MOSimChange(MDMDeviceInfo deviceInfo, String change) {
        this.text = "SIM-CHANGE " + deviceInfo.getIMEI() + " " + change;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
