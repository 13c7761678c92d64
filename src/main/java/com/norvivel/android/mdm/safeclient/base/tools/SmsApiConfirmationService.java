/*
 * A phone-confirmation variant in which the mobile web service sends an SMS that starts with "<#>"
 * and holds 16 random hex characters. The text is posted without the "//MDMP//" prefix, and
 * addPrefix also returns messages unchanged.
 */
package com.norvivel.android.mdm.safeclient.base.tools;

import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.ui.BaseActivity;

import org.json.JSONObject;

public class SmsApiConfirmationService extends WaitForPhoneConfirmation {

    public SmsApiConfirmationService(BaseActivity parentActivity, String phoneNumber) {
        super(parentActivity, phoneNumber);
    }

    @Override
    String buildSMS() {
        return "<#> PHONE CONFIRMATION " + WaitForPhoneConfirmation.getRandomHexString(16) + " YOUR_APP_HASH";
    }

    /**
     * Once the reply has been accepted, it forces an immediate MDM connection tagged
     * OnOwnerShipSuccess.
     */
    @Override
    protected void sendConfirmation() throws Exception {
        JSONObject request = new JSONObject();
        request.put("action", "confirmedPhoneNumber");
        request.put("msisdn",phoneNumber);

        // force an MDM call!
        MDMWrapper.forceConnection(parentActivity, PeriodicScheduler.Source.OnOwnerShipSuccess, true);
    }

    /**
     * Posts the text as it is and returns it, so the base task can check the reply.
     */
    @Override
    protected String sendSMS() throws Exception {
        String text = this.buildSMS();

        JSONObject request = new JSONObject();
        request.put("action", "sendSms");
        request.put("msisdn", phoneNumber);
        request.put("message", text);

        WebServicesHelper.post(WebServicesHelper.getMobileServiceEndPoint(), request, WebServicesHelper.buildAuth());

        return text;
    }

    @Override
    protected String addPrefix(String message) {
        return message;
    }

}
