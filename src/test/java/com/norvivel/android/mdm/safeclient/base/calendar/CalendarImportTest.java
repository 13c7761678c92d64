package com.norvivel.android.mdm.safeclient.base.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;

import com.norvivel.android.mdm.safeclient.base.contacts.PimProvider;
import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;
import com.norvivel.android.mdm.safeclient.base.pim.vcal.parser.AndroidVCalHandler;
import com.norvivel.android.mdm.safeclient.base.pim.vcal.parser.VCalendarObjectParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calendar: a vCalendar parsed by VCalendarObjectParser into AndroidVCalHandler is written to the
 * calendar provider, recurring events with their RRULE and duration, alarms as reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarImportTest {

    @Test
    public void eventsAreWrittenWithRecurrenceAndReminders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PimProvider provider = PimProvider.register();
        for (String name : new String[]{"Local", "Work"}) {
            ContentValues calendar = new ContentValues();
            calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
            calendar.put(CalendarContract.Calendars.IS_PRIMARY, name.equals("Local") ? 1 : 0);
            context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        }
        CalendarManager manager = new CalendarManager(context);
        AndroidVCalHandler handler = new AndroidVCalHandler(manager, manager.getCalendars(), manager.getCalendars().get(0));

        String vcal = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nTZ:+01:00\r\n"
                + "BEGIN:VEVENT\r\nUID:17-Work\r\nSUMMARY:Weekly sync\r\n"
                + "DESCRIPTION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Gr=C3=BC=\r\n=C3=9Fe=0D=0Aall\r\n"
                + "DTSTART:20250106T090000Z\r\nDTEND:20250106T100000Z\r\nRRULE:W1 MO TH #10\r\nEND:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nSUMMARY:Dentist\r\nDESCRIPTION:Bring card\\; and\r\n  form\r\n"
                + "DTSTART:20250110T140000Z\r\nDTEND:20250110T150000Z\r\nAALARM:20250110T134500Z;;0;\r\nEND:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nSUMMARY:Standup\r\nDTSTART:20250107T080000\r\nDTEND:20250107T081500\r\n"
                + "RRULE:D1 20250131T000000Z\r\nEXDATE:20250114T080000\r\nEND:VEVENT\r\n"
                + "END:VCALENDAR\r\n";
        new VCalendarObjectParser().parse(new VReader(new ByteArrayInputStream(vcal.getBytes(StandardCharsets.UTF_8))), handler);

        assertEquals(3, handler.countProcessed());
        Map<String, ContentValues> events = new HashMap<>();
        for (ContentValues event : provider.table("events")) {
            events.put(event.getAsString("title"), event);
        }

        ContentValues weekly = events.get("Weekly sync");
        assertEquals("FREQ=WEEKLY;BYDAY=MO,TH;COUNT=10", weekly.getAsString("rrule"));
        assertEquals("Grüße\r\nall", weekly.getAsString("description"));
        assertEquals("P3600S", weekly.getAsString("duration"));
        assertFalse(weekly.containsKey("dtend"));
        assertEquals(1736154000000L, (long) weekly.getAsLong("dtstart"));
        // the UID names the calendar "Work"
        assertEquals(manager.getCalendars().get(1).getId(), (long) weekly.getAsLong("calendar_id"));

        ContentValues dentist = events.get("Dentist");
        assertEquals("Bring card; and form", dentist.getAsString("description"));
        assertNull(dentist.getAsString("rrule"));
        assertEquals(1736521200000L, (long) dentist.getAsLong("dtend"));
        assertEquals("1", dentist.getAsString("hasAlarm"));
        assertEquals(manager.getCalendars().get(0).getId(), (long) dentist.getAsLong("calendar_id"));
        ContentValues reminder = provider.table("reminders").get(0);
        assertEquals(1, provider.table("reminders").size());
        assertEquals(dentist.getAsLong("_id"), reminder.getAsLong("event_id"));
        // 15 minutes before the start, plus the one minute the handler adds
        assertEquals(16, (int) reminder.getAsInteger("minutes"));

        // local times are read in the TZ of the calendar (+01:00)
        ContentValues standup = events.get("Standup");
        assertEquals("FREQ=DAILY;UNTIL=20250131T000000Z", standup.getAsString("rrule"));
        assertEquals(1736233200000L, (long) standup.getAsLong("dtstart"));
        assertEquals("P900S", standup.getAsString("duration"));
    }
}
