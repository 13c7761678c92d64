/*
 * Runs phone-number confirmation. launch shows a spinner, clears any earlier confirmation from the
 * activity's DB and starts NetworkTask. NetworkTask sends a random check SMS, then polls the DB
 * for up to a minute for a confirmation. It passes what it finds, together with the expected
 * "//MDMP//"-prefixed text, to OwnerShipHelper.processResponse. If that call returns null,
 * sendConfirmation runs and the user goes to the default screen with a success toast; otherwise
 * the error is shown. Subclasses override how the SMS is built and sent and what confirmation
 * does.
 */
package com.norvivel.android.mdm.safeclient.base.tools;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.messaging.sms.SMSManager;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.main.OwnerShipHelper;
import com.norvivel.android.mdm.safeclient.ui.ActivityHelper;
import com.norvivel.android.mdm.safeclient.ui.AppToast;
import com.norvivel.android.mdm.safeclient.ui.BaseActivity;

import java.security.SecureRandom;
import java.util.Random;

public class WaitForPhoneConfirmation {
    /**
     * Appends the hex form of random ints, 1 to 8 characters each, until the length is reached,
     * then cuts to exactly that length. A length of 0 gives "", and a negative length throws
     * StringIndexOutOfBoundsException.
     */
    public static String getRandomHexString(int length) {
        Random rn = new SecureRandom();
        StringBuilder sb = new StringBuilder();

        while(sb.length()<length) {
            sb.append(Integer.toHexString(rn.nextInt()));
        }

        return sb.substring(0, length);
    }

    /**
     * Produces the same shape of output from a Random seeded with the current time in
     * milliseconds, so two calls within the same millisecond return the same string.
     */
    public static String getRandomHexStringSeed(int length) {
        Random rn = new Random(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();

        while(sb.length()<length) {
            sb.append(Integer.toHexString(rn.nextInt()));
        }

        return sb.substring(0, length);
    }

    final BaseActivity parentActivity;
    final String phoneNumber;

    public WaitForPhoneConfirmation(BaseActivity parentActivity, String phoneNumber) {
        this.parentActivity = parentActivity;
        this.phoneNumber = phoneNumber;
    }

    String buildSMS() {
        return "PHONE-CHECK " + getRandomHexString(32);
    }

    /**
     * SmsApiConfirmationService overrides this to return the message unchanged.
     */
    protected String addPrefix(String message)
    {
       return "//MDMP//" + message;
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    private void toast(final String message) {
        parentActivity.runOnUiThread(
                () -> AppToast.makeText(4, parentActivity, message));
    }

    private void removePreviousConfirmation(){
        parentActivity.getDB().remove(Constants.Keys.LastConfirmedMSISDN.toString());
    }

    private void displayError(String message) {
        toast(message);
    }

    /**
     * Checks once per second and returns the first non-null value stored under
     * LastConfirmedMSISDN, or null after 60000 ms. It blocks its thread, so it is called from
     * NetworkTask's background thread.
     */
    private String waitLoop()
            throws InterruptedException {

        long start = System.currentTimeMillis();

        while(true) {
            if (System.currentTimeMillis() - start > 60000) {
                return null;  //timeout
            }

            String content = parentActivity.getDB().getString(Constants.Keys.LastConfirmedMSISDN.toString(), null);

            if (content != null) {
                return content;
            }

            Thread.sleep(1000);
        }
    }

    private ProgressDialog barProgressDialog;

    public void launch() {
        barProgressDialog = new ProgressDialog(parentActivity);
        barProgressDialog.setMessage(parentActivity.getString(R.string.ownership_waiting));
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        barProgressDialog.show();

        // Clearing the key first stops waitLoop from accepting a confirmation left over from an
        // earlier attempt.
        removePreviousConfirmation();
        new NetworkTask().execute("GO");
    }

    /**
     * By default the SMS is sent from the device through SMSManager, and the text is returned
     * without a prefix.
     */
    String sendSMS()
            throws Exception {
        String text = this.buildSMS();

        SMSManager smsManager = new SMSManager(parentActivity);
        smsManager.send(this.phoneNumber, text);
        return text;
    }

    void sendConfirmation() throws Exception {
        // force an MDM call!
        MDMWrapper.forceConnection(parentActivity, PeriodicScheduler.Source.OnOwnerShipSuccess, true);
    }

    class NetworkTask extends AsyncTask<String,Void,String> {

        /**
         * Written on the background thread and read in onPostExecute; null means the number was
         * confirmed.
         */
        private String error;
        @Override
        protected String doInBackground(String... strings) {

            try {

                String text = sendSMS();
                error = OwnerShipHelper.processResponse(waitLoop(), "//MDMP//" + text, WaitForPhoneConfirmation.this.parentActivity, WaitForPhoneConfirmation.this.phoneNumber);

                if (error == null) {
                    sendConfirmation();
                }

            } catch (Exception e) {
                // Any exception, including a failed send, becomes the displayed error. When the
                // message is null, toString is used instead.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // barProgressDialog is set by launch, so this task must be started through launch.
            barProgressDialog.dismiss();
            if (error==null){
                ActivityHelper.goToDefault(WaitForPhoneConfirmation.this.parentActivity);
                toast(parentActivity.getString(R.string.ownership_success));
            }
            else {
                displayError(error);
            }
        }
    }
}
