/*
 * Finds an activation payload off the main thread and hands it to the EnrollmentActivity in
 * onPostExecute. doInBackground first uses a stored KME activation. Otherwise, where the inbox may
 * be read, it imports the SMS inbox into the stored messages once, then picks the newest unused
 * activation key and marks it used with a hash file. onPostExecute provisions with that key, or
 * else with a valid QR code read from a file, or else with no payload. The clientActivation field
 * carries the chosen key from the background step to the UI step.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.messaging.sms.SMSManager;
import com.norvivel.android.mdm.safeclient.base.messaging.sms.SMSMessage;
import com.norvivel.android.mdm.safeclient.base.receivers.LongSMS;
import com.norvivel.android.mdm.safeclient.base.tools.Base64;
import com.norvivel.android.mdm.safeclient.filecommands.FileTools;
import com.norvivel.android.mdm.safeclient.main.MDMMessageParser;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Looks for an activation payload (KME or SMS inbox) and starts provisioning with it.
 */
class AsyncInboxScan extends AsyncTask<String, String, Long> {

    private static final String TAG = Constants.TAG_PREFFIX + "SYBX";
    /**
     * Receiver of the result; provision is called on it from onPostExecute on the UI thread.
     */
    private final EnrollmentActivity deactivated;
    /**
     * Written in doInBackground and read in onPostExecute; a non-null value together with result 0
     * selects the SMS path.
     */
    private String clientActivation;

    public AsyncInboxScan(
            final EnrollmentActivity d) {
        deactivated = d;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Long doInBackground(String... args) {
        try {
            String tag = TAG;
            Log.i(tag, "Version:" + Build.VERSION.SDK_INT);


            String activation = MDMWrapper.loadString(
                    deactivated,
                    Constants.Flags.KMEActivation.toString()
            );

            // From Android 10 on, without a stored KME activation, the inbox is not read and the
            // task returns 1, which sends onPostExecute to the QR or no-payload path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activation == null) {
                Log.w(tag, "No rights to access inbox");
                return 1L;
            }


            Log.i(tag, "Delay to check KME");
            Thread.sleep(600);
            if (activation != null) {
                Log.i(tag, "Using KME");
                this.clientActivation = activation;
                AppLog.i(tag, "using activation");
                return 0L;
            }

            // Runs before combining, so messages already in the inbox are part of the stored set
            // on the first scan.
            incorporateOldMessages();

            Thread.sleep(600);


            ArrayList<JSONCursor> combinedMessages =
                    new ArrayList<>();

            MDMMessageParser
                    .combineMessages(
                            combinedMessages,
                            MDMWrapper.getInstance()
                    );

            Log.i(tag, combinedMessages.size() + " combined messages");
            JSONCursor m = null;
            File device_hash = null;
            for (JSONCursor el : combinedMessages) {

                if (Release.VERBOSE) {
                    Log.i(TAG, "Processing message:" + el.toString(1));
                }

                // Only entries whose type field is 1 can carry an activation key; the others are
                // skipped.
                if (el.optInt("type") != 1) {
                    continue;
                }


                // the activation key is the Base64 text between '(' and ')';
                // a message whose hash marker file already exists has been used before

                String key = el.optString("body", "");
                int begin = key.indexOf('(');
                int end = key.lastIndexOf(')');

                if (begin < 0) {
                    Log.w(TAG, "invalid start");
                    continue;
                }

                if (end <= begin) {
                    Log.w(TAG, "invalid end");
                    continue;
                }

                // For a body like ab(XYZ)cd the key is XYZ; lastIndexOf keeps any inner brackets
                // inside the key. Decoding only checks the text: the decoded bytes are discarded,
                // and the key is kept in encoded form wrapped in brackets.
                String coded = key.substring(begin + 1, end);
                try {
                    new String(Base64.decode(coded));
                } catch (Throwable t) {
                    Log.w(TAG, "invalid coded:" + t.getMessage());
                    continue;
                }

                String cleanKey = "(" + coded + ")";
                String device_id = el.optString("hash", "");
                // The marker file name uses the message's hash field, or an empty string when it
                // is missing, so all messages without a hash share one marker file.
                File f = new File(Util.getPublicFolder().getPath() + "/.mdm_" + device_id);

                if (f.exists()) {
                    Log.w(TAG, "hash already exists:" + f.getAbsolutePath());
                } else {

                    // Among unused keys the one with the largest received_at wins; on equal times
                    // the first one seen is kept.
                    if (m == null) {
                        m = el;
                        device_hash = f;
                        this.clientActivation = cleanKey;
                        Log.i(TAG, "selected as first");
                    } else {

                        int newTime = el.optInt("received_at");
                        int oldTime = m.optInt("received_at");

                        if (newTime > oldTime) {
                            m = el;
                            device_hash = f;
                            this.clientActivation = cleanKey;

                            Log.i(TAG, "selected as more recent:" + newTime + " vs" + oldTime);
                        } else {
                            continue;
                        }
                    }
                }
            }

            // device_hash is non-null whenever m is, because both are set together.
            if (m == null) {
                Log.w(TAG, "no activation SMS");
                return 1L;
            }

            // The marker is created only for the chosen message, so later scans skip it. A false
            // return is only logged; an IOException goes to the catch below and fails the scan.
            boolean created = device_hash.createNewFile();
            if (!created) {
                Log.w(TAG, "file was not created");
            }

            if (Release.VERBOSE) {
                Log.i(TAG, "Processing message:" + clientActivation);
            }

            return 0L;

        } catch (Throwable e) {
            Log.e(TAG, "===> async box scan:" + e, e);
            return 1L;
        }


    }

    private void incorporateOldMessages() throws Exception {
        String attribute = Constants.Flags.SMSInboxScan.toString();
        // A negative flag means the inbox was never imported. The flag is set before the inbox is
        // read, so an exception during the import still leaves it set.
        long value = MDMWrapper.getInstance().getFlag(attribute);
        if (value < 0) {
            MDMWrapper.getInstance().setFlag(attribute);
            SMSManager sms = new SMSManager(ApplicationContext.getContext());
            SMSMessage[] messages = sms.find();
            Log.i(TAG, "incorporating old messages, just one time: " + messages.length);
            LinkedList<LongSMS> extendedMessages =
                    MDMWrapper.processNewSMS(messages, null);
            MDMWrapper.storeMessages(
                    ApplicationContext.getContext(),
                    extendedMessages,
                    false
            );
        } else {
            Log.i(TAG, "skipping incorporating old messages");
        }
    }


    @Override
    protected void onPostExecute(Long result) {
        String tag = TAG;
        Log.i(tag, "on post execute:" + result);

        // prefer the SMS/KME activation, then a stored QR code, otherwise start without a payload

        if (
                0L == result
                        &&
                        clientActivation != null
        ) {
            Log.i(tag, "using SMS client activation:" + result);
            try {
                deactivated.provision(clientActivation, ActivationPayload.Origin.SMS);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        // A stored QR payload is used only if PayloadValidator accepts it; an invalid code returns
        // here without provisioning, so the no-payload call below is skipped.
        String code = FileTools.readFileContents("activation.qr");
        if (null != code) {
            try {

                clientActivation = code;
                if (PayloadValidator.valid(deactivated, code, ActivationPayload.Origin.QR)) {
                    deactivated.provision(clientActivation, ActivationPayload.Origin.QR);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;

        }

        // Reached only when there is neither a usable SMS or KME key nor a stored QR file.
        try {
            deactivated.provision(
                    null,
                    null
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
