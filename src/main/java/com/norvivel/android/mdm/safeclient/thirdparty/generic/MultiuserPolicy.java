/*
 * Runs a configured document when one of the Type events fires. onTrigger does nothing unless the
 * device is enrolled, a policy can be loaded from the static cache or encrypted storage, its
 * "enabled" flag is true, and it has a section named after the event. That section is turned into
 * a Document and executed, with failures only logged. setCurrentPolicy replaces the cached and
 * stored copies together.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.documents.Document;
import com.norvivel.android.mdm.safeclient.helpers.SMSHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiuserPolicy {

    public enum Status {Offline, Mobile, Wifi}

    private static final String TAG = Constants.TAG_PREFFIX + "MUPY";

    private static JSONObject loadedPolicy = null;

    public static void setCurrentPolicy(JSONObject data) {
        loadedPolicy = data;

        ThreadSafeEncryptedNoSQLStorage.getInstance()
                .setString(
                        Constants.Keys.MultiuserPolicy.toString(),
                        data.toString()
                );
    }

    /**
     * The section must hold "name" and a "content" object; a missing one throws a JSONException,
     * which onTrigger catches and logs, while failures of the document run itself are logged here.
     */
    private static void executePolicy(JSONObject content, MultiuserPolicy.Type monitor) throws JSONException {
        if (content == null) return;

        final String name = content.getString("name");

        JSONObject config = new JSONObject();
        config.put("document", content.getJSONObject("content"));
        config.put("name", name);
        config.put("last_execution_at", System.currentTimeMillis());
        config.put("command_id", 0);

        Document doc = new Document(
                MDMWrapper.getInstance(),
                name,
                config,
                0
        );

        try {
            doc.execute();
        } catch (Exception e) {
            AppLog.w(TAG, e.getMessage(), e);
        }
    }

    public static void onTrigger(Type monitor) {
        AppLog.i(TAG, "trigger:" + monitor);

        if (!SMSHelper.isEnrolled()) {
            AppLog.w(TAG, "not enrolled");
            return; // not enrolled, skip
        }

        try {

            // Stops when no policy is cached or stored, or when the stored text was invalid and
            // has been deleted.
            if (!reload()) return;

            if (Release.VERBOSE && loadedPolicy != null) {
                System.out.println(loadedPolicy.toString(4));
            }

            // optBoolean returns false when "enabled" is absent, so a policy must opt in
            // explicitly.
            if (!loadedPolicy.optBoolean("enabled")) {
                AppLog.w(TAG, "not enabled");
                return; // not enabled
            }

            // Section keys are the Type names, for example "OnScreenOff"; an event with no section
            // does nothing.
            final JSONObject monitorConfiguration = loadedPolicy.optJSONObject(monitor.toString());
            if (monitorConfiguration == null) {
                return;
            }

            executePolicy(monitorConfiguration, monitor);

        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    /**
     * Returns true when a policy is cached or the stored text parses into one; it returns false
     * when nothing is stored, or when the stored text is invalid, in which case it is removed.
     */
    private static boolean reload() {
        if (loadedPolicy == null) {
            // try to get it from the storage
            String stored = ThreadSafeEncryptedNoSQLStorage.getInstance()
                    .getString(
                            Constants.Keys.MultiuserPolicy.toString(),
                            null
                    );
            if (stored == null) {
                AppLog.i(TAG, "no multiuser change policy");
                return false;
            } else {
                try {
                    loadedPolicy = new JSONObject(stored);
                    return true;
                } catch (JSONException e) {
                    AppLog.i(TAG, "invalid connection change policy");

                    ThreadSafeEncryptedNoSQLStorage.getInstance()
                            .remove(
                                    Constants.Keys.MultiuserPolicy.toString()
                            );
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Each constant's name is also the key of its section in the policy JSON.
     */
    public enum Type {
        OnPasswordSucceeded,
        OnLockCommand,
        OnUnlockCommand,
        OnScreenOn,
        OnUserPresent,
        OnScreenOff,
        Reboot
    }
}
