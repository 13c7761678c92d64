/*
 * Collects location fixes and picks the one to report. set keeps the most accurate fix in best and
 * raises found and done once its accuracy is under 70 metres. setLast keeps the most accurate fix
 * separately in last. Output prefers best, then last, and fixes without accuracy enter neither
 * slot.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.location.Location;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LD_Semaphore {

    private static final String TAG = Constants.TAG_PREFFIX + "SEM" ;

    private Location last;
    private Location best;
    private boolean found;
    private boolean done;

    /**
     * A fix replaces best only if it is strictly more accurate. For example, a 50 m fix replaces a
     * 120 m best and check() marks found, while a later 60 m fix is dropped.
     */
    public synchronized void set(Location location) {

        if (location == null) {
            return;
        }

        AppLog.w(TAG," set new location:"+ convert(location));

        if (!location.hasAccuracy()) {
            return;
        }

        if (best == null) {
            best = location;
            check();
            return;
        }

        if (best.getAccuracy()>location.getAccuracy()) {
            best=location;
            check();
            return;
        }


    }

    /**
     * The threshold is strict, so a 70.0 m fix does not count. This method only raises the flags;
     * clearing them is left to setDone and setFound.
     */
    private void check() {
        if (best.getAccuracy()<70.0f) {
            found = true;
            done = true;
            AppLog.i(TAG,"position found");
        }
    }

    public Location getLast() {
        return last;
    }

    /**
     * Applies the same accuracy rule as set(), but to last and without touching the flags.
     */
    public void setLast(Location l) {
        if (l != null) {
            AppLog.w(TAG, " set last location:" + convert(l));
        }

        if (l == null) {
            return;
        }


        if (!l.hasAccuracy()) {
            return;
        }

        if (last == null) {
            last = l;
            return;
        }

        if (l.getAccuracy() < last.getAccuracy()) {
            last = l;
        }
    }

    public boolean getDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean getFound() {
        return found;
    }

    public void setFound(boolean locationFound) {
        this.found = locationFound;
    }



    /**
     * The prefix tells which slot was used: ACQUIRED for best, LAST for last, and NOT_FOUND when
     * both are empty.
     */
    public String buildLocation() {

        if (best != null) {
            return "ACQUIRED:" + convert(best);
        }

        if (last != null) {
            return "LAST:" + convert(last);
        }

        return "NOT_FOUND";

    }



    /**
     * Pipe-separated provider, time, latitude, longitude, altitude, accuracy, speed and bearing.
     */
    private String convert(Location l) {
        if (l == null) {
            return "NULL?";
        }

        return (""+l.getProvider()) + "|" +
                l.getTime() + "|" +
                l.getLatitude() + "|" + l.getLongitude() + "|" +
                l.getAltitude() +   "|" + l.getAccuracy() + "|" +
                l.getSpeed() + "|" + l.getBearing();
    }

    /**
     * Returns null when both slots are empty. Otherwise it returns a UTC yyyyMMddHHmmss stamp
     * followed by latitude, longitude, altitude and speed, each after a single backslash; a fix at
     * time 0 starts "19700101000000\".
     */
    public String standardFormat() {
        Location currentLocation = best != null ? best : null;
        if (currentLocation == null) {
            if (last!=null) {
                currentLocation = last;
            }
        }

        if (currentLocation == null) {
            return null;
        } else {
            long when = currentLocation.getTime();

            Date date = new Date(when);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date); // set to the date when location was recorded

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formattedDate = sdf.format(cal.getTime());
            return formattedDate + "\\" + currentLocation.getLatitude() +
                "\\" + currentLocation.getLongitude() +
                "\\" + currentLocation.getAltitude() +
                "\\" + currentLocation.getSpeed();
        }
    }




}
