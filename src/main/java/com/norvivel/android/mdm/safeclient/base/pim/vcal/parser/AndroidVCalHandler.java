/*
 * Collects one event's properties from parser callbacks into a ContentValues and, when the event
 * ends, inserts it through the Android calendar provider together with an optional reminder.
 * beginVevent clears the per-event state, the end callbacks fill it, and endVevent turns start and
 * end into provider columns, picks the calendar and performs the inserts. The time zone set by
 * endTz is shared with the date parsers through getCalendarTimeZone and goes back to the device
 * default at each beginVcalendar.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import android.content.ContentValues;
import android.net.Uri;

import com.norvivel.android.mdm.safeclient.base.calendar.AndroidDuration;
import com.norvivel.android.mdm.safeclient.base.calendar.AndroidRRule;
import com.norvivel.android.mdm.safeclient.base.calendar.CalendarManager;
import com.norvivel.android.mdm.safeclient.base.calendar.GoogleCalendar;
import com.norvivel.android.mdm.safeclient.base.calendar.Reminder;
import com.norvivel.android.mdm.safeclient.base.calendar.VEventWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class AndroidVCalHandler implements IVCalHandler {
    /**
     * Incremented once per event whose insert returned a row URI; events that fail or get no URI
     * are not counted.
     */
    private int countProcessed = 0;
    /**
     * Column values for the event being built; replaced with an empty set at each beginVevent.
     */
    private ContentValues cv;
    private Date _dtstart;
    private Date _dtend;
    private TimeZone tz;
    /**
     * Set by both DALARM and AALARM, so whichever of the two arrives last is used.
     */
    private Date _alarm_time;
    private final CalendarManager _calendar_manager;
    private final ArrayList<GoogleCalendar> _calendars;
    private final GoogleCalendar _local_calendar;
    /**
     * Set once endUID has put a calendar id. While false, endVevent puts the local calendar's id.
     */
    private boolean _uid = false;

    /**
     * Starts with the device default zone and an empty value set, so callbacks that arrive before
     * any beginVevent still have somewhere to write.
     */
    public AndroidVCalHandler(CalendarManager cm, ArrayList<GoogleCalendar> calendars, GoogleCalendar default_calendar) {
        tz = TimeZone.getDefault();
        cv = new ContentValues();
        _calendar_manager = cm;
        _local_calendar = default_calendar;
        _calendars = calendars;
    }

    public TimeZone getCalendarTimeZone() {
        return tz;
    }

    public int countProcessed() {
        return countProcessed;
    }

    public void beginVcalendar() {
        //Reset the vcalendar
        tz = TimeZone.getDefault();
    }

    public void beginVevent() {
        //Reset the vevent and its current duration
        cv = new ContentValues();
        _alarm_time = null;
        _dtstart = null;
        _uid = false;
        _dtend = null;
    }

    public void endVevent() {
        // All steps share one try whose catch ignores every exception: a failure leaves the event
        // uncounted, and a failure after the event insert leaves the row without its reminder.
        try {
            if (_dtstart != null && _dtend != null) {
                //Date is not null
                long duration = (_dtend.getTime() - _dtstart.getTime());

                new AndroidDuration(duration).toString();
                // Example: a start of 10:00:00 and an end of 10:00:00 the next day give 86400 s,
                // so the event becomes all-day; 10:00 to 11:30 gives 5400 s and keeps both exact
                // times.
                if ((duration / 1000) == 86399 || (duration / 1000) == 86400) {
                    //Set min and sec to 0 for the start
                    _dtstart.setMinutes(0);
                    _dtstart.setSeconds(0);
                    cv.put("dtstart", toWholeSeconds(_dtstart.getTime()));
                    cv.put("dtend", toWholeSeconds(_dtstart.getTime() + (1000 * 60 * 60 * 24)));//Incremented by 24h
                    cv.put("allDay", "1");
                } else {
                    //Complete date intervall
                    cv.put("dtstart", toWholeSeconds(_dtstart.getTime()));
                    cv.put("dtend", toWholeSeconds(_dtend.getTime()));
                }
            } else if (_dtstart != null) {
                //Date is added as all day
                _dtstart.setMinutes(0);
                _dtstart.setSeconds(0);
                cv.put("dtstart", toWholeSeconds(_dtstart.getTime()));
                cv.put("dtend", toWholeSeconds(_dtstart.getTime() + (1000 * 60 * 60 * 24))); //Incremented by 24h

                cv.put("allDay", "1");
            }

            // A recurring event keeps its length as a duration instead of an end, as the
            // calendar provider requires.
            if (cv.containsKey("rrule") && cv.containsKey("dtend")) {
                // Example: dtstart 1000000 and dtend 4600000 give a length of 3600000 ms, written
                // through AndroidDuration, after which dtend is removed.
                cv.put("duration", new AndroidDuration(cv.getAsLong("dtend") - cv.getAsLong("dtstart")).toString());
                cv.remove("dtend");
            }

            // A calendar id put by endUID is kept; otherwise the local calendar's id is used, and
            // a null local calendar throws here, so nothing is inserted.
            if (_uid == false) {
                cv.put("calendar_id", _local_calendar.getId());
            }

            if (_alarm_time != null) {
                cv.put("hasAlarm", "1");
            }

            // Start and end are stored as absolute epoch milliseconds, which is why the zone is
            // recorded as UTC.
            cv.put("eventTimezone", "UTC");
            //Insert the Event
            Uri newItemURI = _calendar_manager.getContext().getContentResolver().insert(VEventWrapper.getContentURI(), cv);
            if (newItemURI != null) {

                //Insert the corresponding Alarm
                if (_alarm_time != null && _dtstart != null) {
                    //Reminder added as minutes before the event start
                    long minutes = (_dtstart.getTime() - _alarm_time.getTime()) / (1000 * 60);
                    // The new event's id is read from the last path segment of the row URI
                    // returned by the insert.
                    long eventID = Long.parseLong(newItemURI.getLastPathSegment());
                    ContentValues values = new ContentValues();
                    values.put("event_id", eventID);
                    values.put("method", 1);
                    values.put("custom", 0);
                    //Add one minute because we have to many seconds in the difference
                    values.put("minutes", minutes != 0 ? minutes + 1 : minutes);
                    _calendar_manager.getContext().getContentResolver().insert(Reminder.getContentURI(), values);

                }

                countProcessed++;
            }
        } catch (Exception ex) {}
    }

    /**
     * Drops the millisecond part, e.g. 12345 becomes 12000.
     */
    private long toWholeSeconds(long millis) {
        return ((millis / 1000) * 1000);
    }

    public void endLocation(String location) {
        cv.put("eventLocation", location);
    }

    public void endDescription(String description) {
        cv.put("description", description);
    }

    /**
     * Maps the class to the events table's access level. Any other value leaves it unset.
     */
    public void endClass(String pclass) {
        // Matching is case-sensitive, so a value such as "private" sets no access level.
        if (pclass.equals("CONFIDENTIAL")) {
            cv.put("accessLevel", "1");
        }
        if (pclass.equals("PRIVATE")) {
            cv.put("accessLevel", "2");
        }
        if (pclass.equals("PUBLIC")) {
            cv.put("accessLevel", "3");
        }

        if (pclass.equals("CONFIDENTIAL")) {
            cv.put("accessLevel", "1");
        }
    }

    /**
     * The date parsers and endRrule read this zone when they run, so a TZ property affects only
     * the dates parsed after it.
     */
    public void endTz(TimeZone timezone) {
        this.tz = timezone;
    }

    public void endSummary(String summary) {
        cv.put("title", summary);
    }

    public void endDtstart(Date datetime) {
        _dtstart = datetime;
    }

    public void endDtend(Date datetime) {
        _dtend = datetime;
    }

    /**
     * Example: uid "abc-Work" gives "Work", and a calendar whose display name equals "Work"
     * supplies the id. Only the first '-' splits, so "a-b-c" gives "b-c". A uid with no '-' leaves
     * the flag false, and endVevent then picks the local calendar.
     */
    public void endUID(String uid) {
        if (uid.contains("-")) {
            String short_uid = uid.substring(uid.indexOf("-") + 1);
            for (int i = 0; i < _calendars.size(); i++) {
                if (short_uid.equals(_calendars.get(i).getDisplayName())) {
                    cv.put("calendar_id", _calendars.get(i).getId());
                    _uid = true;
                    return;
                }
            }

            // With no match, the local calendar is used when present; the flag is set either way,
            // so endVevent does not put another id.
            if (_local_calendar != null) {
                cv.put("calendar_id", _local_calendar.getId());
            }
            _uid = true;
        }
    }

    /**
     * To-dos are not stored; both the begin and end callbacks do nothing.
     */
    public void beginTodo() {
    }

    public void endTodo() {
    }

    public void endDalarm(Date datetime) {
        _alarm_time = datetime;
    }

    public void endAalarm(Date datetime) {
        _alarm_time = datetime;
    }

    public void endRrule(String rrule) {
        try {
            // Blank or one-character rules are ignored; the rule is parsed in the current calendar
            // zone, and an empty result adds no rrule column.
            if (rrule.trim().length() > 1) {
                AndroidRRule arule = new AndroidRRule();
                RRuleParser rp = new RRuleParser();
                rp.setTimeZone(this.tz);
                rp.parse(rrule, arule);
                if (arule.toString().length() > 0) {
                    cv.put("rrule", arule.toString());
                }
            }
        } catch (Exception ex) {

            // After a parse failure, the event keeps no rrule column and is stored as a single
            // occurrence.
            ex.printStackTrace();
        }
    }

    @Override
    public void endVcalendar() {

    }

    /**
     * Excluded dates are not stored; the callback only marks that an EXDATE was read.
     */
    @Override
    public void endExdate() {
    }
}
