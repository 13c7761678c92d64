package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.ui.BaseActivity;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

/**
 * Judges the answer of a phone-number (ownership) confirmation.
 */
public class OwnerShipHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "OWNS";
    private static final String PREFIX = "//MDMP//";

    /**
     * received is the confirmation text that came back by SMS (null after the wait timed out),
     * expected the text that was sent, with the "//MDMP//" prefix. Returns null when they match:
     * the number is then kept as the device's phone number and the ownership policy is done.
     * Otherwise returns the error to show.
     */
    public static String processResponse(String received, String expected, BaseActivity activity, String phoneNumber) {
        if (received == null) {
            AppLog.w(TAG, "no confirmation received");
            return activity.getString(R.string.ownership_timeout);
        }
        if (!strip(received).equals(strip(expected))) {
            AppLog.w(TAG, "confirmation does not match");
            return activity.getString(R.string.ownership_failed);
        }
        AppLog.i(TAG, "phone number confirmed");
        MDMWrapper.getInstance().setPhoneNumber(phoneNumber);
        PolicyHelper.setPolicy(Constants.PolicyType.OWNERSHIP_IDENTIFY_MSISDN, false);
        return null;
    }

    /**
     * The SMS text may come back with or without its "//MDMP//" marker.
     */
    private static String strip(String text) {
        text = text.trim();
        if (text.startsWith(PREFIX)) {
            text = text.substring(PREFIX.length()).trim();
        }
        return text;
    }
}
