/*
 * Builds a "wifiConfigurations" JSON object from WifiManager and puts it into out. The object
 * holds a "configs" array of the networks this app configured, deduplicated by SSID, plus
 * capability and state flags. Each WifiManager call has its own try, so a method missing on the
 * running API level or a refused permission drops only that key. toJson turns one
 * WifiConfiguration into the small object that add appends to the array. devicePolicyManager and
 * admin are not read.
 */
package com.norvivel.android.mdm.safeclient.helpers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiConfigurationsHelper {

    /**
     * Puts the "wifiConfigurations" object into out. If listing networks throws, "configs" is
     * put as an empty array and the other fields are still filled.
     */
    public static void add(final JSONObject out, DevicePolicyManager devicePolicyManager, ComponentName admin) throws JSONException {
        WifiManager wifiManager = (WifiManager) ApplicationContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        JSONObject wifiConfigurations = new JSONObject();
        JSONArray configurations = new JSONArray();
        try {
            // Holds the SSIDs already written; only the keys matter, the stored value is never
            // read.
            HashMap tm = new HashMap<>();
            // Lists only the networks configured by this caller. It has its own try, so a
            // failure here leaves "configs" empty but keeps every field below.
            try {
                for (WifiConfiguration configuration : wifiManager.getCallerConfiguredNetworks()) {
                    // The key is built by string concatenation, so a null SSID becomes "null" and
                    // is kept once. For example, with two saved networks whose SSID is
                    // "\"Office\"", only the first is listed.
                    if (tm.containsKey("" + configuration.SSID)) continue;
                    // If toJson throws, the inner catch ends the whole loop, so networks after
                    // that one are not listed.
                    JSONObject o = toJson(configuration);
                    tm.put("" + configuration.SSID, "inside");
                    configurations.put(o);
                }
            } catch (Throwable ignore) {
            }
            try {
                wifiConfigurations.put("isWpa3SuiteBSupported", wifiManager.isWpa3SuiteBSupported());
            } catch (Throwable ignore) {
            }
            try {
                wifiConfigurations.put("is5GHzBandSupported", wifiManager.is5GHzBandSupported());
            } catch (Throwable ignore) {
            }
            try {
                wifiConfigurations.put("isWifiEnabled", wifiManager.isWifiEnabled());
            } catch (Throwable ignore) {
            }
            try {
                wifiConfigurations.put("is6GHzBandSupported", wifiManager.is6GHzBandSupported());
            } catch (Throwable ignore) {
            }
            try {
                wifiConfigurations.put("is24GHzBandSupported", wifiManager.is24GHzBandSupported());
            } catch (Throwable ignore) {
            }
            try {
                wifiConfigurations.put("isAutoWakeupEnabled", wifiManager.isAutoWakeupEnabled());
            } catch (Throwable ignore) {
            }
            try {
                // Stored as the raw int returned by getWifiState, not as a name.
                wifiConfigurations.put("wifiState", wifiManager.getWifiState());
            } catch (Throwable ignore) {
            }
            try {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // getConnectionInfo can return null; connectedSSID is then left out.
                if (wifiInfo != null) {
                    wifiConfigurations.put("connectedSSID", wifiInfo.getSSID());
                }
            } catch (Throwable ignore) {
            }
            try {
                wifiConfigurations.put("isBridgedApConcurrencySupported", wifiManager.isBridgedApConcurrencySupported());
            } catch (Throwable ignore) {
            }
            try {
                wifiConfigurations.put("isDecoratedIdentitySupported", wifiManager.isDecoratedIdentitySupported());
            } catch (Throwable ignore) {
            }
            try {
                wifiConfigurations.put("isDualBandSimultaneousSupported", wifiManager.isDualBandSimultaneousSupported());
            } catch (Throwable ignore) {
            }
            try {
                wifiConfigurations.put("isPasspointTermsAndConditionsSupported", wifiManager.isPasspointTermsAndConditionsSupported());
            } catch (Throwable ignore) {
            }
            try {
                wifiConfigurations.put("isWifiPasspointEnabled", wifiManager.isWifiPasspointEnabled());
            } catch (Throwable ignore) {
            }
            try {
                wifiConfigurations.put("isScanAlwaysAvailable", wifiManager.isScanAlwaysAvailable());
            } catch (Throwable ignore) {
            }
            // Reached only when nothing in the outer try throws outside the inner blocks;
            // otherwise out still gets "wifiConfigurations", but without "configs".
            wifiConfigurations.put("configs", configurations);
        } catch (Throwable ignore) {
        }
        out.put("wifiConfigurations", wifiConfigurations);
    }

    /**
     * Keeps only SSID, networkId, status and an enterprise flag. "enterprise" is written only as
     * true when enterpriseConfig is non-null, and is absent otherwise, never false; status is the
     * raw int field.
     */
    private static JSONObject toJson(WifiConfiguration configuration) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("SSID", configuration.SSID);
        o.put("networkId", configuration.networkId);
        if (configuration.enterpriseConfig != null) {
            o.put("enterprise", true);
        }
        o.put("status", configuration.status);
        return o;
    }
}
