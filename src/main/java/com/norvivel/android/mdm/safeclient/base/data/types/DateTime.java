/*
 * Static helpers that render a millisecond timestamp as text through Android's DateFormat, in a
 * short, a debug and a compact digits-only layout.
 */
package com.norvivel.android.mdm.safeclient.base.data.types;

import android.text.format.DateFormat;

public class DateTime {
    public static String formatTimeSmall(long timestamp) {
        return DateFormat.format("M/d kk:mm", timestamp).toString();
    }
    private static String formatDate(long timestamp) {
        return DateFormat.format("dd.MM.yyyy", timestamp).toString();
    }
    public static String formatFullDebug(long timestamp) {
        return formatDate(timestamp) + " " + DateFormat.format("kk:mm:ss", timestamp) + " (" + timestamp + ")";
    }
    public static String formatMDMTime(long timestamp) {
        // Fields run together with no separators, so the result is a fixed-width digit string
        // ordered from year down to second.
        return (String) DateFormat.format("yyyyMMddkkmmss", timestamp);
    }
}
