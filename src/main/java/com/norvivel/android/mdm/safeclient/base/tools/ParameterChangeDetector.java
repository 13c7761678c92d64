/*
 * Decides whether a reported parameter value differs from the last one sent. It compares an MD5
 * hash of the value with a hash stored under ChangeDetection_<name> in
 * ThreadSafeEncryptedNoSQLStorage. A round runs prepare, then hasChanged for each value, then
 * successfulSent once sending has worked. New hashes are written only in successfulSent, so until
 * then the same value keeps reporting a change, and the pending hashes sit in the static newValues
 * map.
 */
package com.norvivel.android.mdm.safeclient.base.tools;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import java.util.HashMap;
import java.util.Map;

public class ParameterChangeDetector {

    private static final String parameters[] = {
            "securepim_state",
            "datalog",
            "iap2",
            "int",
            "priv_call",
            "priv_gps",
            "priv_key",
            "priv_log",
            "priv_net",
            "push_settings",
            "ram_free",
            "rapplist",
            "mdmstart",
            "applist2",
    };

    private final static String TAG = Constants.TAG_PREFFIX + "PCDT";

    private static HashMap<String, String> newValues = new HashMap<>();

    /**
     * Uses an exact, case-sensitive match against the fixed parameters list; any other name
     * returns false.
     */
    public static boolean onlySendIfChanged(String paramName) {
        boolean included = false;
        for (String b : parameters) {
            if (paramName.equals(b)) {
                return true;

            }
        }
        return included;
    }

    private static int total = 0;

    /**
     * A null value is hashed as the text "NULL". A hashing failure counts as a change, so the
     * value is still sent. An unchanged value returns false and leaves newValues untouched.
     */
    public static boolean hasChanged(String name, String value) {
        total++;

        if (value == null) {
            value = "NULL"; // so that a null value also gets a stored hash
        }

        String calculated = "";

        try {
            calculated = Algorithms.generateHashMD5(value.getBytes());
        } catch (Exception e) {
            AppLog.w(TAG, e.getMessage(), e);
            return true;
        }

        ThreadSafeEncryptedNoSQLStorage nosql = ThreadSafeEncryptedNoSQLStorage.getInstance();
        String key = Constants.Keys.ChangeDetection + "_" + name;
        String stored = nosql.getString(key, "");
        if (stored.equals(calculated)) {
            return false;
        }
        AppLog.i(TAG, "Parameter change detected => " + key);

        newValues.put(key, calculated);
        return true;
    }

    public static void successfulSent() {
        if (newValues.size() > 0) {
            ThreadSafeEncryptedNoSQLStorage nosql = ThreadSafeEncryptedNoSQLStorage.getInstance();
            for (Map.Entry<String, String> entry : newValues.entrySet()) {
                // storing on the hash.
                nosql.setString(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Discards pending hashes from an earlier round, so hashes from an unsent round are not
     * committed later.
     */
    public static void prepare() {
        // clear
        total = 0;
        newValues = new HashMap<>();
    }

    /**
     * Resets only the listed parameters. Each stored hash becomes the marker "--erased--", so the
     * next hasChanged compares against that marker instead of the last hash that was sent.
     */
    public static void clear() {
        for (String s : parameters) {
            String key = Constants.Keys.ChangeDetection + "_" + s;
            ThreadSafeEncryptedNoSQLStorage nosql = ThreadSafeEncryptedNoSQLStorage.getInstance();
            nosql.setString(key, "--erased--");
        }
    }
}
