/*
 * Handles incoming SMS broadcasts. It first skips devices flagged for uninstall and devices that
 * are not a normal device. It then parses the pdus extra into SMSMessage objects, which MDMWrapper
 * turns into LongSMS entries and stores. When storeMessages returns true, the broadcast is
 * aborted. An enrolled device then schedules work with the OnSMS source, while an unenrolled one
 * opens EnrollmentActivity. Exceptions inside the try are written to the MDM event log.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.DeprecationHelper;
import com.norvivel.android.mdm.safeclient.base.messaging.sms.SMSMessage;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.helpers.SMSHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.ui.EnrollmentActivity;

import java.util.LinkedList;

public class OnSMSReceiver extends BroadcastReceiver {
    private static final String TAG = Constants.TAG_PREFFIX + "NSMS";

    /**
     * Converts each raw PDU byte array into one SMSMessage, keeping order and length; three PDUs
     * give a three-element array. An element that is not a byte[] throws ClassCastException.
     */
    public static SMSMessage[] parseIncomingSMSs(Object[] pdusObject) {
        int incomingSMSLength = pdusObject.length;
        SMSMessage[] incomingSMS = new SMSMessage[incomingSMSLength];
        for (int i = 0; i < incomingSMSLength; i++) {
            SMSMessage sms = DeprecationHelper.buildSMSMEssage((byte[]) pdusObject[i]);
            incomingSMS[i] = sms;
        }

        return incomingSMS;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        run(context, intent);
    }

    private void run(Context context, Intent intent) {
        Log.d(TAG, "SMS received [BEGIN]");
        // Called before the try, so a failure here is not caught by the handler below.
        ApplicationContext.reinit();
        try {
            // do not proceed during uninstall.
            if (MDMWrapper.getFlag(context, Constants.Flags.RequestUninstall.toString()) > 0) {
                Log.i(TAG, "Nothing to do.");
                return;
            }

            if (!AFWHelper.isNormalDevice(context)) {
                Log.i(TAG, "Do not process activation messages in work profile or device owner.");
                return;
            }

            // Reached only on a normal device that is not uninstalling, and runs even when the
            // intent has no extras.
            AFWHelper.showApp(context);
            Bundle extras = intent.getExtras();
            if (null == extras) {
                return;
            }

            Object pdusObject = extras.get("pdus");
            if (null == pdusObject) {
                return;
            }


            final SMSMessage[] incomingSMS = parseIncomingSMSs((Object[]) pdusObject);

            // The second argument is passed as null. The returned list is what storeMessages
            // checks and keeps.
            final LinkedList<LongSMS> newSMSMessages = MDMWrapper.processNewSMS(incomingSMS, null);
            boolean enrolled = SMSHelper.isEnrolled();


            // abortBroadcast only takes effect for an ordered broadcast, where it stops
            // lower-priority receivers from getting these messages.
            if (MDMWrapper.storeMessages(context, newSMSMessages, enrolled)) {
                abortBroadcast();

                if (enrolled) {
                    PeriodicScheduler.trigger(PeriodicScheduler.Source.OnSMS);
                } else {
                    // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a
                    // receiver's context rather than an activity.
                    final Intent sendIntent = new Intent(context, EnrollmentActivity.class);
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sendIntent);
                }
            }
        } catch (Exception ex) {
            MDMLogger.writeException(
                    context,
                    MDMLogger.LOG_TAG_MDM_EVENT,
                    null,
                    ex
            );
            MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[SMS]-> FAIL");
        }

        Log.d(TAG, "SMS received [DONE]");
    }

}
