package com.norvivel.android.mdm.safeclient.accespoints;

import android.net.Uri;
import android.telephony.data.ApnSetting;

import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One access point definition. The fields are those of the APN settings: name, apn, mcc, mnc,
 * user, server, password, proxy, port, mmsProxy, mmsPort, mmsc, type, authType. As text it is
 * "[id|]key=value|key=value..." (the id is the command id put in front by the callers) or
 * "[id|]{json}". name and apn are required.
 */
public class APNPayload {

    private static final String[] FIELDS = {"name", "apn", "mcc", "mnc", "user", "server", "password",
            "proxy", "port", "mmsProxy", "mmsPort", "mmsc", "type", "authType"};

    private final JSONObject values = new JSONObject();
    private String id;

    public APNPayload(JSONCursor js) {
        copy(js);
    }

    private APNPayload() {
    }

    private void copy(JSONObject source) {
        for (String field : FIELDS) {
            if (source.has(field) && !source.isNull(field)) {
                try {
                    values.put(field, source.optString(field));
                } catch (JSONException e) {
                    // a string value is always accepted
                }
            }
        }
    }

    /**
     * Throws when the text has neither a name nor an apn.
     */
    public static APNPayload createInstance(String text) throws JSONException {
        APNPayload payload = new APNPayload();
        String rest = text == null ? "" : text.trim();
        int bar = rest.indexOf('|');
        if (bar > 0 && rest.substring(0, bar).trim().matches("-?\\d+")) {
            payload.id = rest.substring(0, bar).trim();
            rest = rest.substring(bar + 1).trim();
        }
        if (rest.startsWith("{")) {
            payload.copy(new JSONObject(rest));
        } else {
            for (String pair : rest.split("\\|")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    payload.values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        if (payload.get("name").length() == 0 || payload.get("apn").length() == 0) {
            throw new JSONException("access point without name or apn: " + text);
        }
        return payload;
    }

    public String get(String field) {
        return values.optString(field, "");
    }

    public String getId() {
        return id;
    }

    private static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The platform form, for DevicePolicyManager.addOverrideApn. "type" is a comma separated list
     * (default, mms, supl, ...); no type means default.
     */
    public ApnSetting toApnSetting() {
        int types = 0;
        for (String one : get("type").split(",")) {
            int type = ApnSetting.getApnTypeInt(one.trim());
            types |= type;
        }
        if (types == 0) {
            types = ApnSetting.TYPE_DEFAULT;
        }
        ApnSetting.Builder builder = new ApnSetting.Builder()
                .setEntryName(get("name"))
                .setApnName(get("apn"))
                .setApnTypeBitmask(types)
                .setOperatorNumeric(get("mcc") + get("mnc"))
                .setAuthType(toInt(get("authType"), ApnSetting.AUTH_TYPE_NONE))
                .setCarrierEnabled(true);
        if (get("user").length() > 0) {
            builder.setUser(get("user"));
        }
        if (get("password").length() > 0) {
            builder.setPassword(get("password"));
        }
        if (get("proxy").length() > 0) {
            builder.setProxyAddress(get("proxy"));
            builder.setProxyPort(toInt(get("port"), -1));
        }
        if (get("mmsc").length() > 0) {
            builder.setMmsc(Uri.parse(get("mmsc")));
        }
        if (get("mmsProxy").length() > 0) {
            builder.setMmsProxyAddress(get("mmsProxy"));
            builder.setMmsProxyPort(toInt(get("mmsPort"), -1));
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
