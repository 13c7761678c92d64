package com.norvivel.android.mdm.safeclient.base.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;
import com.norvivel.android.mdm.safeclient.base.pim.vcal.parser.AndroidVCalHandler;
import com.norvivel.android.mdm.safeclient.base.pim.vcal.parser.VCalendarObjectParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The device calendars (calendar provider): lists them and imports a vCalendar into them.
 */
public class CalendarManager {
    private static final String TAG = Constants.TAG_PREFFIX + "CALM";

    private final Context context;

    public CalendarManager(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The calendars of the device, primary ones first.
     */
    public ArrayList<GoogleCalendar> getCalendars() {
        ArrayList<GoogleCalendar> calendars = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        try (Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.IS_PRIMARY},
                null, null, CalendarContract.Calendars._ID)) {
            if (c != null) {
                while (c.moveToNext()) {
                    GoogleCalendar calendar = new GoogleCalendar(c.getLong(0), c.getString(1));
                    if (c.getInt(2) == 1) {
                        calendars.add(0, calendar);
                    } else {
                        calendars.add(calendar);
                    }
                }
            }
        }
        return calendars;
    }

    /**
     * Imports every VEVENT of the vCalendar file into the calendar its UID names ("id-Name"),
     * else into the first (primary) calendar. Returns how many events were written.
     */
    public int importVCalendar(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return importVCalendar(in);
        }
    }

    public int importVCalendar(InputStream in) throws IOException {
        ArrayList<GoogleCalendar> calendars = getCalendars();
        if (calendars.isEmpty()) {
            AppLog.w(TAG, "no calendar to import into");
            return 0;
        }
        AndroidVCalHandler handler = new AndroidVCalHandler(this, calendars, calendars.get(0));
        new VCalendarObjectParser().parse(new VReader(in), handler);
        AppLog.i(TAG, handler.countProcessed() + " events imported");
        return handler.countProcessed();
    }

    /**
     * Writes every event (not deleted) as a vCalendar 1.0 to path, read back by importVCalendar:
     * times in UTC, UID "eventId-calendarName", RRULE in the vCalendar 1.0 form and the first
     * reminder as AALARM. Returns how many events were written.
     */
    public int exportVCalendar(String path) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        HashMap<Long, String> names = new HashMap<>();
        for (GoogleCalendar calendar : getCalendars()) {
            names.put(calendar.getId(), calendar.getDisplayName());
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        int count = 0;
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
             Cursor c = resolver.query(VEventWrapper.getContentURI(),
                     new String[]{CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID,
                             CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION,
                             CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DTSTART,
                             CalendarContract.Events.DTEND, CalendarContract.Events.DURATION,
                             CalendarContract.Events.RRULE},
                     CalendarContract.Events.DELETED + "=?", new String[]{"0"}, CalendarContract.Events._ID)) {
            out.write("BEGIN:VCALENDAR\r\nVERSION:1.0\r\n");
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                long start = c.getLong(5);
                StringBuilder e = new StringBuilder("BEGIN:VEVENT\r\n");
                e.append("UID:").append(id).append('-').append(escape(names.get(c.getLong(1)))).append("\r\n");
                property(e, "SUMMARY", c.getString(2));
                property(e, "DESCRIPTION", c.getString(3));
                property(e, "LOCATION", c.getString(4));
                e.append("DTSTART:").append(utc.format(new Date(start))).append("\r\n");
                long end = c.isNull(6) ? start + durationMillis(c.getString(7)) : c.getLong(6);
                if (end > start) {
                    e.append("DTEND:").append(utc.format(new Date(end))).append("\r\n");
                }
                String rule = toVCalRule(c.getString(8));
                if (rule != null) {
                    e.append("RRULE:").append(rule).append("\r\n");
                }
                try (Cursor r = resolver.query(Reminder.getContentURI(),
                        new String[]{CalendarContract.Reminders.MINUTES},
                        CalendarContract.Reminders.EVENT_ID + "=?", new String[]{String.valueOf(id)}, null)) {
                    if (r != null && r.moveToFirst()) {
                        // Half a minute later, so that the import's whole minutes (AndroidVCalHandler
                        // adds one minute to the difference) give the same reminder back.
                        long alarm = start - r.getLong(0) * 60000L + 30000L;
                        e.append("AALARM:").append(utc.format(new Date(alarm))).append("\r\n");
                    }
                }
                e.append("END:VEVENT\r\n");
                out.write(e.toString());
                count++;
            }
            out.write("END:VCALENDAR\r\n");
        }
        AppLog.i(TAG, count + " events exported to " + path);
        return count;
    }

    private static void property(StringBuilder e, String name, String value) {
        if (value != null && value.length() > 0) {
            e.append(name).append(":").append(escape(value)).append("\r\n");
        }
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(";", "\\;").replace("\r\n", "\\n").replace("\n", "\\n");
    }

    /**
     * "P3600S", "PT1H", "P1D", "P1W" in milliseconds; 0 when unreadable.
     */
    static long durationMillis(String duration) {
        if (duration == null) {
            return 0;
        }
        long total = 0;
        long number = 0;
        for (char ch : duration.toUpperCase().toCharArray()) {
            if (Character.isDigit(ch)) {
                number = number * 10 + (ch - '0');
                continue;
            }
            switch (ch) {
                case 'W': total += number * 7 * 86400000L; break;
                case 'D': total += number * 86400000L; break;
                case 'H': total += number * 3600000L; break;
                case 'M': total += number * 60000L; break;
                case 'S': total += number * 1000L; break;
                default: break;
            }
            number = 0;
        }
        return duration.startsWith("-") ? -total : total;
    }

    /**
     * The RFC 2445 rule of the provider in the vCalendar 1.0 form RRuleParser reads, e.g.
     * "FREQ=WEEKLY;INTERVAL=2;BYDAY=TU,TH;COUNT=10" gives "W2 TU TH #10"; null without a rule.
     */
    static String toVCalRule(String rrule) {
        if (rrule == null || rrule.length() == 0) {
            return null;
        }
        HashMap<String, String> parts = new HashMap<>();
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                parts.put(part.substring(0, eq).toUpperCase(), part.substring(eq + 1));
            }
        }
        String freq = parts.get("FREQ");
        String interval = parts.containsKey("INTERVAL") ? parts.get("INTERVAL") : "1";
        StringBuilder b = new StringBuilder();
        if ("DAILY".equals(freq)) {
            b.append('D').append(interval);
        } else if ("WEEKLY".equals(freq)) {
            b.append('W').append(interval);
            list(b, parts.get("BYDAY"), "");
        } else if ("MONTHLY".equals(freq) && parts.containsKey("BYDAY")) {
            b.append("MP").append(interval);
            for (String day : parts.get("BYDAY").split(",")) {
                // "2MO" gives "2+ MO", "-1FR" gives "1- FR"
                String position = day.substring(0, day.length() - 2);
                if (position.startsWith("-")) {
                    b.append(' ').append(position.substring(1)).append('-');
                } else if (position.length() > 0) {
                    b.append(' ').append(position.replace("+", "")).append('+');
                }
                b.append(' ').append(day.substring(day.length() - 2));
            }
        } else if ("MONTHLY".equals(freq)) {
            b.append("MD").append(interval);
            if (parts.containsKey("BYMONTHDAY")) {
                for (String day : parts.get("BYMONTHDAY").split(",")) {
                    b.append(' ').append(day.startsWith("-") ? day.substring(1) + "-" : day + "+");
                }
            }
        } else if ("YEARLY".equals(freq) && parts.containsKey("BYYEARDAY")) {
            b.append("YD").append(interval);
            list(b, parts.get("BYYEARDAY"), "");
        } else if ("YEARLY".equals(freq)) {
            b.append("YM").append(interval);
            list(b, parts.get("BYMONTH"), "");
        } else {
            return null;
        }
        if (parts.containsKey("UNTIL")) {
            b.append(' ').append(parts.get("UNTIL"));
        } else {
            b.append(" #").append(parts.containsKey("COUNT") ? parts.get("COUNT") : "0");
        }
        return b.toString();
    }

    private static void list(StringBuilder b, String values, String suffix) {
        if (values != null) {
            for (String value : values.split(",")) {
                b.append(' ').append(value).append(suffix);
            }
        }
    }
}
