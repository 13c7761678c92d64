/*
 * Filters audit events through a JSON object of boolean flags keyed by event type and level names,
 * logging the events that pass. configure merges a policy's flags into the current settings and
 * passes them to save. save writes the JSON string to encrypted storage and refreshes the cached
 * copy. load returns that cache, reading storage only while it is unset. push calls load on every
 * event, so a saved change applies from the next push on. The lock guards only the cached
 * reference.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditLogPolicy {
    private static final Object lock = new Object();
    private static JSONObject policy = null;
    private final static String TAG = Constants.TAG_PREFFIX + "AUDT";

    public enum Level {
        Info, Warning, Error
    }

    public enum EventType {
        Start,
        Stop,
        PolicyChange,
        ServerCommand,
        EventSelection,
        AsymmetricCryptographicKeyGeneration,
        CryptographicKeyEstablishment,
        PlainTextDestruction,
        EncryptionDecryption,
        CryptographicSignatureGeneration,
        CryptographicSignatureVerification,
        RandomBitGeneration,
        AttemptToUnenroll,
        FailureToEstablishTLSSession,
        FailureOfPolicyValidation,
        Enrollment,
        SuccessfulConnection,
        ConnectionFailure,
        ProfileEnabled,
        PasswordChange,
        PasswordFailed,
        AppStarted,
        ServerPolicyValidation,
    }

    public static void configure(final CallPolicyManagement policyConfiguration) {
        JSONObject config;
        try {
            // Works on a copy made from the string form, so the cached object stays unchanged
            // until save replaces it.
            config = new JSONObject(load().toString());
        } catch (JSONException e) {
            config = new JSONObject();
        }
        // Only keys named after event types are taken from the policy; other stored keys, such as
        // level flags, are kept as they were.
        for ( AuditLogPolicy.EventType et: AuditLogPolicy.EventType.values()) {

            if (policyConfiguration.has(et.name())) {
                try {
                    config.put(et.name(), policyConfiguration.getB(et.name()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        AppLog.i(TAG,"AUDITLOG # " + EventType.EventSelection + " " + Level.Info + " " + config.toString());
        save(config);
    }

    public static JSONObject load() {

        synchronized (lock) {
            if (policy != null) {
                return policy;
            }
        }

        // The read happens outside the lock, so two callers that find the cache empty may both
        // read and parse, and the later assignment wins. A missing entry gives "{}", which lets
        // every event through.
        String configurationString = ThreadSafeEncryptedNoSQLStorage.getInstance().getString(Constants.Keys.AuditLog.name(), "{}");
        synchronized (lock) {
            try {
                policy = new JSONObject(configurationString);
            } catch (JSONException e) {
                policy = new JSONObject();
            }
            return policy;
        }
    }

    public static void save(JSONObject config) {
        String serialized = config.toString();
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.AuditLog.name(), serialized);
        synchronized (lock) {
            try {
                // The cache is rebuilt from the string rather than kept as the caller's object, so
                // later edits to config do not reach it.
                policy = new JSONObject(serialized);
            } catch (JSONException e) {
                policy = new JSONObject();
            }
        }
    }

    public static void push(EventType type, Level level, String message) {

        try {
            JSONObject configuration = load();
            // Missing keys default to true. With {"Start":false}, push(Start, Info, ...) returns
            // here, while push(Stop, Error, ...) passes both checks.
            if (!configuration.optBoolean(type.toString(),true)) {
                return;
            }
            // configure never writes level keys, so this check only matters when they are already
            // in the stored JSON.
            if (!configuration.optBoolean(level.toString(),true)) {
                return;
            }

            AppLog.i(TAG, "AUDITLOG # " + type + " " + level + " " + message);
        } catch (Throwable e) {
            // Failures become a warning log here and are not passed on to the caller.
            android.util.Log.w(TAG, e.getMessage());
        }
    }
}
