package com.norvivel.android.mdm.safeclient.base;

/**
 * The {@link Release} is the class with all build related settings
 */
public class Release {
    public static boolean VERBOSE;
    public static boolean RESPOND_TO_CALL_HOME = true;
    public static boolean PLAYSTORE;
    public static boolean CHECK_PINNING_CERTIFICATES;
    public static int SDK_INT = 26;
    /**
     * Read once into Constants.TAG_PREFFIX and TAG_PREFFIX_W when that class loads, so later
     * changes leave those tags as they were.
     */
    public static String LOG_PREGIX = "7P";
    public static String MDM_POST_PARAMTER_ID = "7p";

    public static final String APP_HASH_FOR_SMS_RETRIEVAL = "npbXiBjBXed";

    public static String[] PINNING_CERTIFICATE;
}
