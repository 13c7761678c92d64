package com.norvivel.android.mdm.safeclient.base.calendar;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Reminders of calendar events (event_id, method, minutes before the start).
 */
public class Reminder {
    public static Uri getContentURI() {
        return CalendarContract.Reminders.CONTENT_URI;
    }
}
