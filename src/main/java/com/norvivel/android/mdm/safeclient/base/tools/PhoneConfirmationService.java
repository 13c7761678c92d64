/*
 * A phone-confirmation variant in which the mobile web service sends the check SMS instead of the
 * device. The message is posted with the "//MDMP//" prefix, but the text is returned without it,
 * because the base task adds that prefix itself before matching the reply.
 */
package com.norvivel.android.mdm.safeclient.base.tools;

import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.ui.BaseActivity;

import org.json.JSONObject;

public class PhoneConfirmationService extends WaitForPhoneConfirmation {

    public PhoneConfirmationService(BaseActivity parentActivity, String phoneNumber) {
        super(parentActivity, phoneNumber);
    }

    /**
     * On success it only forces an immediate MDM connection, tagged OnOwnerShipSuccess.
     */
    @Override
    protected void sendConfirmation() {
        // force an MDM call!
        MDMWrapper.forceConnection(parentActivity, PeriodicScheduler.Source.OnOwnerShipSuccess, true);
    }

    @Override
    protected String sendSMS() throws Exception {
        String text = buildSMS();

        JSONObject request = new JSONObject();
        request.put("action", "sendSms");
        request.put("msisdn", phoneNumber);
        request.put("message", "//MDMP//" + text);

        WebServicesHelper.post(WebServicesHelper.getMobileServiceEndPoint(), request, WebServicesHelper.buildAuth());

        return text;
    }
}
