/*
 * Holds three fixed four-character debug tag strings as public constants.
 */
package com.norvivel.android.mdm.safeclient.base;

public class DebugTags {

    public static final String DefaultActivity = "DATY";
    public static final String DefaultActivityHelper = "DAHH";

    public static final String SSPActivity = "SSPA";
}
