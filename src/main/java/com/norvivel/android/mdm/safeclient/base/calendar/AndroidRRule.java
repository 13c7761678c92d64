package com.norvivel.android.mdm.safeclient.base.calendar;

import com.norvivel.android.mdm.safeclient.base.pim.vcal.parser.IRecurrencyHandler;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Turns a vCalendar 1.0 rule, as RRuleParser reports it, into the RFC 2445 RRULE the calendar
 * provider keeps: "W2 TU TH #10" gives "FREQ=WEEKLY;INTERVAL=2;BYDAY=TU,TH;COUNT=10".
 * A duration of "#0" means forever (no COUNT).
 */
public class AndroidRRule implements IRecurrencyHandler {

    private static final String[] DAYS = {"", "SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private String freq;
    private int interval;
    private int count;
    private String until;
    private final ArrayList<String> byDay = new ArrayList<>();
    private final ArrayList<String> byMonthDay = new ArrayList<>();
    private final ArrayList<String> byMonth = new ArrayList<>();
    private final ArrayList<String> byYearDay = new ArrayList<>();
    private String rule = "";

    @Override
    public void start() {
        freq = null;
        interval = 1;
        count = 0;
        until = null;
        byDay.clear();
        byMonthDay.clear();
        byMonth.clear();
        byYearDay.clear();
        rule = "";
    }

    @Override
    public void end() {
        if (freq == null) {
            rule = "";
            return;
        }
        StringBuilder b = new StringBuilder("FREQ=").append(freq);
        if (interval > 1) {
            b.append(";INTERVAL=").append(interval);
        }
        append(b, "BYDAY", byDay);
        append(b, "BYMONTHDAY", byMonthDay);
        append(b, "BYMONTH", byMonth);
        append(b, "BYYEARDAY", byYearDay);
        if (until != null) {
            b.append(";UNTIL=").append(until);
        } else if (count > 0) {
            b.append(";COUNT=").append(count);
        }
        rule = b.toString();
    }

    private static void append(StringBuilder b, String name, ArrayList<String> values) {
        if (!values.isEmpty()) {
            b.append(';').append(name).append('=').append(String.join(",", values));
        }
    }

    @Override
    public void setEndDate(String date) {
        until = date;
    }

    @Override
    public void setDuration(int count) {
        this.count = count;
    }

    @Override
    public void setDailyRule(int interval) {
        freq = "DAILY";
        this.interval = interval;
    }

    @Override
    public void setWeeklyRule(int interval) {
        freq = "WEEKLY";
        this.interval = interval;
    }

    /** weekDay is a {@link Calendar#SUNDAY}..SATURDAY value. */
    @Override
    public void addWeekDay(int weekDay) {
        byDay.add(DAYS[weekDay]);
    }

    @Override
    public void setMonthlyRule(int interval) {
        freq = "MONTHLY";
        this.interval = interval;
    }

    /**
     * RRuleParser passes the position first ("2+" gives 2, "1-" gives -1) and the Calendar weekday
     * second: (2, MONDAY) gives "2MO".
     */
    @Override
    public void addWeekDayOfMonth(int position, int weekDay) {
        byDay.add(position + DAYS[weekDay]);
    }

    @Override
    public void addDayOfMonth(int day) {
        byMonthDay.add(String.valueOf(day));
    }

    @Override
    public void addLastDayOfMonth() {
        byMonthDay.add("-1");
    }

    @Override
    public void setYearlyRule(int interval) {
        freq = "YEARLY";
        this.interval = interval;
    }

    @Override
    public void addDayOfYear(int day) {
        byYearDay.add(String.valueOf(day));
    }

    @Override
    public void addMonthOfYear(int month) {
        byMonth.add(String.valueOf(month));
    }

    /** The RRULE built by the last start()/end() pair, "" when no frequency was given. */
    @Override
    public String toString() {
        return rule;
    }
}
