package com.norvivel.android.mdm.safeclient.base.calendar;

/**
 * One row of the calendar provider's calendars table.
 */
public class GoogleCalendar {
    private final long id;
    private final String displayName;

    public GoogleCalendar(long id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
