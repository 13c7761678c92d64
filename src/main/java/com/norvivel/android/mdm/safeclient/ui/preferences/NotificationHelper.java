package com.norvivel.android.mdm.safeclient.ui.preferences;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;

/**
 * Gives the app's notifications their channel, which Android 8 and later require.
 */
public class NotificationHelper {

    static final String CHANNEL_ID = "mdm_default";

    private static String channel() {
        Context context = ApplicationContext.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return CHANNEL_ID;
    }

    public static void prepare(Notification.Builder builder) {
        builder.setChannelId(channel());
    }

    public static void prepare(NotificationCompat.Builder builder) {
        builder.setChannelId(channel());
    }
}
