/*
 * Turns a push-message broadcast into a stored message. Only the RECEIVE action is handled: its
 * "payload" extra is wrapped as a single LongSMS with id 0 and the current time, then passed to
 * MDMWrapper.storeMessages. The periodic scheduler is then triggered with the OnGCMCommand source,
 * and a storage error is only printed, so it does not stop that trigger.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.util.Date;
import java.util.LinkedList;

public class C2DMMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        AppLog.w("C2DM","Message Receiver called");
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            String payload = intent.getStringExtra("payload");
            AppLog.w("C2DM","Received message");
            LinkedList<LongSMS> list = new LinkedList<LongSMS>();
            LongSMS longSms = new LongSMS(0, payload, "com.google.android.c2dm.intent", (new Date()).getTime());
            list.add(longSms);
            try {
                MDMWrapper.storeMessages(context, list, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PeriodicScheduler.trigger(PeriodicScheduler.Source.OnGCMCommand);
        }
    }
}
