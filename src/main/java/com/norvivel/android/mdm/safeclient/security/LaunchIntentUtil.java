package com.norvivel.android.mdm.safeclient.security;

import android.os.PersistableBundle;

/**
 * Reads the provisioning admin extras bundle (EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE) for the
 * launch after provisioning.
 */
public class LaunchIntentUtil {

    private static final String EXTRA_SYNCHRONOUS_AUTH = "synchronous_auth";
    private static final String EXTRA_COSU = "cosu";
    private static final String EXTRA_ACCOUNT_NAME = "account_name";

    public static boolean isSynchronousAuthLaunch(PersistableBundle extras) {
        return extras != null && extras.getBoolean(EXTRA_SYNCHRONOUS_AUTH, false);
    }

    public static boolean isCosuLaunch(PersistableBundle extras) {
        return extras != null && extras.getBoolean(EXTRA_COSU, false);
    }

    /**
     * The account added during provisioning, or null.
     */
    public static String getAddedAccountName(PersistableBundle extras) {
        return extras == null ? null : extras.getString(EXTRA_ACCOUNT_NAME);
    }
}
