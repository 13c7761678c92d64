package com.norvivel.android.mdm.safeclient.base.messaging.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.PendingIntentHelper;

public abstract class C2DMBaseIntentService extends IntentService {

    private static final String C2DM_RET = "com.google.android.c2dm.intent.RETRY";
    private static final String C2DM_REC = "com.google.android.c2dm.intent.RECEIVE";
    private static final String C2DM_REG = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String C2DM_LOCK_TAG = "MDM_C2DM_LOCK_TAG";
    private static PowerManager.WakeLock mWakeLock;
    private final String senderId;

    public C2DMBaseIntentService(String senderId) {
        super(senderId);
        this.senderId = senderId;
    }

    public static void runIntentInService(Context context, Intent intent) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, C2DM_LOCK_TAG);
        }
        mWakeLock.acquire();
        intent.setClassName(context, "com.norvivel.android.mdm.safeclient.base.messaging.c2dm.C2DMIntentService");
        context.startService(intent);
    }

    private static void register(Context context, String senderId) {
        MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[C2DM] sending registration intent");
        Intent registrationIntent = new Intent(C2DM_REG);
        Intent intent = new Intent();

        registrationIntent.putExtra("app", PendingIntentHelper.getBroadcast(context, 0, intent, 0));

        registrationIntent.putExtra("sender", senderId);
        // Send the registration request
        context.startService(registrationIntent);
    }

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            Context context = this.getApplicationContext();
            String action = intent.getAction();

            switch (action) {
                case C2DM_REG:
                    handleRegistration(context, intent);
                    break;
                case C2DM_REC:
                    onMessage(context, intent);
                    break;
                case C2DM_RET:
                    register(context, senderId);
                    break;
            }
        } finally {
            mWakeLock.release();
        }
    }
    
    private void handleRegistration(final Context context, Intent intent) {
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");

        if (unregistered != null) {
            MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[C2DM] REGISTRATION (unregistered)");
        } else if (error != null) {
            MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[C2DM] REGISTRATION failed, " + error);
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                long backoff = 100;
                // Schedule a retry broadcast
                Intent retryIntent = new Intent(C2DM_RET);
                PendingIntent retryPIntent = PendingIntentHelper.getBroadcast(context, 0, retryIntent, 0 /*flags*/);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);
            }
        } else {
            MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[C2DM] REGISTRATION OK");
        }
    }
}
