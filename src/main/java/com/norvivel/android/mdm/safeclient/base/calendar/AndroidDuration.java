package com.norvivel.android.mdm.safeclient.base.calendar;

/**
 * An event length in the RFC 2445 form the calendar provider keeps in "duration": whole days
 * give "P1D", anything else its seconds, e.g. "P3600S".
 */
public class AndroidDuration {
    private final long millis;

    public AndroidDuration(long millis) {
        this.millis = millis;
    }

    @Override
    public String toString() {
        long seconds = Math.abs(millis) / 1000;
        String sign = millis < 0 ? "-" : "";
        if (seconds != 0 && seconds % 86400 == 0) {
            return sign + "P" + (seconds / 86400) + "D";
        }
        return sign + "P" + seconds + "S";
    }
}
