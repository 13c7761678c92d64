/*
 * Has two unrelated helpers. `showNotification` posts a notification that opens
 * `ClientRemovedActivity` when tapped. `kick` schedules a one-time `UninstallWorker` through
 * `WorkManager`, with mode "relaunch" and a one minute delay.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.receivers.UninstallWorker;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.android.mdm.safeclient.ui.preferences.NotificationHelper;

import java.util.concurrent.TimeUnit;

public class UninstallHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "UHP";
    public static void showNotification(Context context) {
        Log.i(TAG,"showNotification [BEGIN]");
        String message = context.getString(R.string.hint_uninstall);
        NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, ClientRemovedActivity.class);
        // Adding the current time makes each call's action different. Intent matching compares
        // actions, so a new `PendingIntent` is built instead of an earlier one being reused.
        notificationIntent.setAction(message + System.currentTimeMillis());
        // Only one at a time
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Uses request code 1 and no flags.
        PendingIntent activity = PendingIntentHelper.getActivity(context, 1, notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(context);

        // The notification stays after it is tapped. Because it is not ongoing, the user can still
        // swipe it away.
        builder.setAutoCancel(false);
        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.bigText(message);
        builder.setStyle(style);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setLargeIcon(Icon.createWithResource(ApplicationContext.getContext(), R.mipmap.ic_launcher));

        builder.setContentIntent(activity);
        builder.setOngoing(false);

        NotificationHelper.prepare(builder);
        // The fixed id means a later call replaces the posted notification instead of adding a
        // second one.
        noti.notify(MAGIC_NUMBER, builder.build());

        Log.i(TAG,"showNotification [END]");
    }

    private static final int MAGIC_NUMBER = 666;


    public static void kick(ActivationActivity form) {
        Data inputData = new Data.Builder()
                .putString("mode", "relaunch")
                .build();

        // Create a Constraints object that defines when the task should run
        Constraints constraints = new Constraints.Builder()
                .build();

        OneTimeWorkRequest uninstallWorkRequest =
                new OneTimeWorkRequest.Builder(UninstallWorker.class)
                        .setInputData(inputData)
                        .setInitialDelay(1, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .build();



        Log.w(TAG,"==================> kicking uninstall");
        // The work is enqueued through the application context, not the activity passed in.
        WorkManager.getInstance(ApplicationContext.getContext()).enqueue(uninstallWorkRequest);

    }

}
