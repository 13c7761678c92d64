package com.norvivel.android.mdm.safeclient.base.calendar;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Events of the calendar provider, the table a VEVENT is written to.
 */
public class VEventWrapper {
    public static Uri getContentURI() {
        return CalendarContract.Events.CONTENT_URI;
    }
}
