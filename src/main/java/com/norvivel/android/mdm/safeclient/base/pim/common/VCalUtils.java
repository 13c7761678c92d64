package com.norvivel.android.mdm.safeclient.base.pim.common;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 forms used by vCalendar: dates ("19960401", "19960401T033000", "19960401T033000Z",
 * also with '-' and ':' separators), time zone offsets ("-05:00", "+0100") and durations
 * ("PT5M", "P1DT2H", "-P1W").
 */
public class VCalUtils {

    private static final Pattern DURATION = Pattern.compile(
            "([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");
    private static final Pattern OFFSET = Pattern.compile("([+-])(\\d{1,2})(?::?(\\d{2}))?");

    /**
     * A value ending in 'Z' is UTC, any other is read in tz; a date without time is midnight.
     * Anything else throws ParseException.
     */
    public static Date parseISO8601date(String value, TimeZone tz) throws ParseException {
        if (value == null) {
            throw new ParseException("no date", 0);
        }
        String s = value.trim().replace("-", "").replace(":", "");
        TimeZone zone = tz != null ? tz : TimeZone.getDefault();
        if (s.endsWith("Z") || s.endsWith("z")) {
            s = s.substring(0, s.length() - 1);
            zone = TimeZone.getTimeZone("UTC");
        }
        String pattern;
        switch (s.length()) {
            case 8:
                pattern = "yyyyMMdd";
                break;
            case 13:
                pattern = "yyyyMMdd'T'HHmm";
                break;
            case 15:
                pattern = "yyyyMMdd'T'HHmmss";
                break;
            default:
                throw new ParseException("Invalid ISO 8601 date: " + value, 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        format.setTimeZone(zone);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(s, position);
        if (date == null || position.getIndex() != s.length()) {
            throw new ParseException("Invalid ISO 8601 date: " + value, position.getErrorIndex());
        }
        return date;
    }

    /**
     * "-05:00", "+0100" or "+1" give a fixed offset zone (GMT-05:00...); any other value is taken
     * as a zone id, an unknown id giving GMT.
     */
    public static TimeZone parseISO8601tz(String value) {
        String s = value.trim();
        Matcher m = OFFSET.matcher(s);
        if (m.matches()) {
            int hours = Integer.parseInt(m.group(2));
            int minutes = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
            return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", m.group(1), hours, minutes));
        }
        return TimeZone.getTimeZone(s);
    }

    /**
     * date moved by the duration, e.g. ("...T100000", "PT5M") gives 10:05:00. An empty duration
     * leaves the date as it is.
     */
    public static Date calcISO8601duration(Date date, String duration) throws ParseException {
        String s = duration == null ? "" : duration.trim();
        if (s.length() == 0) {
            return date;
        }
        Matcher m = DURATION.matcher(s);
        if (!m.matches() || s.endsWith("P") || s.endsWith("T")) {
            throw new ParseException("Invalid ISO 8601 duration: " + duration, 0);
        }
        int sign = "-".equals(m.group(1)) ? -1 : 1;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int[] fields = {Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
        for (int i = 0; i < fields.length; i++) {
            String amount = m.group(i + 2);
            if (amount != null) {
                calendar.add(fields[i], sign * Integer.parseInt(amount));
            }
        }
        return calendar.getTime();
    }
}
