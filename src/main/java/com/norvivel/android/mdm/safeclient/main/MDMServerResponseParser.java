package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.accespoints.AccessPoint;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the engine.php / async_response.php answer: one JSON object whose keys are the field names
 * of MDMServerParsedValues. A key that is absent leaves the field at its default.
 */
class MDMServerResponseParser {
    private static final String TAG = Constants.TAG_PREFFIX + "MSRP";

    public static MDMServerParsedValues parse(MDMWrapper wrapper, String body, long validConnectionCount) throws JSONException {
        JSONObject r = new JSONObject(body.trim());
        MDMServerParsedValues v = new MDMServerParsedValues();

        v.status = optString(r, "status", null);
        v.token = optString(r, "token", null);
        if (r.has("expiration_seconds")) {
            v.expiration_seconds = r.getLong("expiration_seconds");
        }
        // A QUEUED answer carries nothing else to apply.
        if (v.status != null && v.status.equalsIgnoreCase("QUEUED")) {
            AppLog.i(TAG, "Queued answer after " + validConnectionCount + " valid connections");
            return v;
        }

        v.authToken = optString(r, "authToken", null);
        v.version = optString(r, "version", v.version);
        v.web = optString(r, "web", v.web);
        v.page = optString(r, "page", v.page);
        v.port = optString(r, "port", v.port);
        v.pwd = optString(r, "pwd", v.pwd);

        JSONArray commands = r.optJSONArray("fileCommands");
        if (commands != null) {
            for (int i = 0; i < commands.length(); i++) {
                v.fileCommands.add(new JSONCursor(commands.getJSONObject(i).toString()));
            }
        }
        JSONArray policies = r.optJSONArray("policies");
        if (policies != null) {
            for (int i = 0; i < policies.length(); i++) {
                v.policies.add(new JSONCursor(policies.getJSONObject(i).toString()));
            }
        }
        JSONArray accessPoints = r.optJSONArray("access_points");
        if (accessPoints != null) {
            for (int i = 0; i < accessPoints.length(); i++) {
                v.addAccessPoint(new AccessPoint(new JSONCursor(accessPoints.getJSONObject(i).toString())));
            }
        }

        v.ssp_enabled = optString(r, "ssp_enabled", v.ssp_enabled);
        v.smsfeedbackphonenr = optString(r, "smsfeedbackphonenr", v.smsfeedbackphonenr);
        v.disabled_flags = r.optInt("disabled_flags", v.disabled_flags);
        v.enablemanualbackup = r.optInt("enablemanualbackup", v.enablemanualbackup);
        v.gpsinterval = r.optInt("gpsinterval", v.gpsinterval);
        v.blacklisted_app_policy_remove = optString(r, "blacklisted_app_policy_remove", null);
        v.blacklisted_app_policy = r.optJSONArray("blacklisted_app_policy");
        v.mandatory_app_policy = r.optJSONArray("mandatory_app_policy");
        v.policy_riap = optCursor(r, "policy_riap");
        v.policy_bluetooth = optCursor(r, "policy_bluetooth");
        v.memory_policy = optCursor(r, "memory_policy");
        if (r.has("additionalInfo")) {
            v.additionalInfo = r.getInt("additionalInfo");
        }
        v.ncd = r.optLong("ncd", v.ncd);
        v.nc = r.optLong("nc", v.nc);
        v.ncr = r.optLong("ncr", v.ncr);
        v.pli = r.optLong("pli", v.pli);
        v.appStorageActivated = r.optBoolean("appStorageActivated", v.appStorageActivated);
        v.resetPasswordTokenPolicy = optString(r, "resetPasswordTokenPolicy", v.resetPasswordTokenPolicy);
        v.resetPasswordToken = optString(r, "resetPasswordToken", v.resetPasswordToken);
        v.inventory_timestamp = r.optLong("inventory_timestamp", v.inventory_timestamp);
        v.knox_activation_mode = r.optLong("knox_activation_mode", v.knox_activation_mode);
        v.caPin = optString(r, "caPin", null);
        if (r.has("notifyAppUpdates")) {
            v.notifyAppUpdates = r.getInt("notifyAppUpdates");
        }
        if (r.has("lastAppHistoryId")) {
            v.lastAppHistoryId = r.getInt("lastAppHistoryId");
        }
        v.setImsiCheck(r.optInt("imsi_check", v.getImsiCheck()));
        v.setDebugMode(r.optInt("debugMode", v.getDebugMode()));
        v.setOwnership(optString(r, "ownership", null));
        v.setApns(optString(r, "apns", null));

        AppLog.i(TAG, "Parsed answer: " + v.fileCommands.size() + " file commands, " + v.policies.size()
                + " policies, connection " + (validConnectionCount + 1));
        return v;
    }

    /**
     * JSON null counts as absent.
     */
    private static String optString(JSONObject r, String key, String fallback) {
        if (!r.has(key) || r.isNull(key)) {
            return fallback;
        }
        return r.optString(key, fallback);
    }

    private static JSONCursor optCursor(JSONObject r, String key) throws JSONException {
        JSONObject o = r.optJSONObject(key);
        return o == null ? null : new JSONCursor(o.toString());
    }
}
