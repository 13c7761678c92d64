/*
 * Compile-time switches for client behaviour. The final fields are constants, while
 * VERBOSE_WRITE_DEVICE_CONFIGURATION and SEND_APP_HASH are mutable statics that can change at
 * runtime.
 */
package com.norvivel.android.mdm.safeclient.main;

public class Features {
    public final static boolean CHECK_ADMIN_GRANTED = true;
    public final static boolean SEND_UNUSED_PARAMETERS = false;
    public final static boolean ALWAYS_ASK_DEVICE_SETTINGS_PERMISSIONS = false;
    public final static boolean MULTIUSER_SUPPORT = true;
    public final static boolean VERBOSE_GENERATE_APP_TXT = false;

    public final static boolean ASYNC_OPERATIONS = true;
    public static boolean VERBOSE_WRITE_DEVICE_CONFIGURATION = false;

    /**
     * Not initialised, so it starts as false.
     */
    public static boolean SEND_APP_HASH;
    public final static boolean GPS_POLICY = true;
    public final static boolean REQUEST_IGNORE_DOZE = true;
}
