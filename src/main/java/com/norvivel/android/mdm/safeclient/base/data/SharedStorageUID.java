package com.norvivel.android.mdm.safeclient.base.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain (unencrypted) settings of the app's user id, kept in the app's shared preferences, for the
 * few counters and flags that need no encryption (IMSI_CHECK, CURRENT_HOUR, ...).
 * Names are the keys under which license and certificate details are kept in the encrypted store.
 */
public class SharedStorageUID {

    private static final String PREFERENCES_NAME = "shared_storage_uid";

    public enum Names {
        KNOX_LicenseActivationState,
        KnoxLicenseState,
        SAFE_ActivationError,
        SAFE_LicenseActivationState,
        Security2,
        TemporaryKnox30Key,
        TemporaryKnox30KeyBackwards,
        TemporaryKnoxEnterpiseLicense,
        TemporarySamsungEnterpiseLicense
    }

    private final SharedPreferences preferences;

    public SharedStorageUID(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
