package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;

import java.util.List;

/**
 * Wi-Fi networks through the platform WifiManager, for devices where the vendor policy is not
 * there or refuses. An app that is device owner may add and remove saved networks.
 */
public class WifiProfileHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "WIFI";

    /**
     * WifiManager keeps the SSID of a saved network between quotes.
     */
    private static String quoted(String ssid) {
        if (ssid == null) {
            return null;
        }
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1) {
            return ssid;
        }
        return "\"" + ssid + "\"";
    }

    private static WifiManager manager(Call call) {
        return (WifiManager) call.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Adds the network of the call's "ssid" with its "password" (WPA) or none when there is no
     * password, and enables it.
     */
    public static Call add(Call call) {
        WifiManager wifiManager = manager(call);
        if (wifiManager == null) {
            return call.setFailure(Call.ErrorTag.NoWifiDevice);
        }
        String ssid = call.getS("ssid");
        if (ssid == null || ssid.length() == 0) {
            return call.setFailure(Call.ErrorTag.InvalidParameters, "ssid");
        }
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = quoted(ssid);
        String password = call.contains("password") ? call.getS("password") : call.getS("psk");
        if (password == null || password.length() == 0) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.preSharedKey = quoted(password);
        }
        configuration.hiddenSSID = call.getB("hidden");
        int networkId = wifiManager.addNetwork(configuration);
        AppLog.i(TAG, "addNetwork " + ssid + " = " + networkId);
        if (networkId < 0) {
            return call.setFailure(Call.ErrorTag.SecurityException, "the network was not added");
        }
        wifiManager.enableNetwork(networkId, false);
        return call.setSuccess(String.valueOf(networkId));
    }

    /**
     * Removes every saved network with the call's "ssid". None found gives NotFound.
     */
    public static Call remove(Call call) {
        WifiManager wifiManager = manager(call);
        if (wifiManager == null) {
            return call.setFailure(Call.ErrorTag.NoWifiDevice);
        }
        String ssid = quoted(call.getS("ssid"));
        boolean found = false;
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                if (network.SSID != null && network.SSID.equals(ssid)) {
                    found = true;
                    boolean removed = wifiManager.removeNetwork(network.networkId);
                    AppLog.i(TAG, "removeNetwork " + ssid + " = " + removed);
                    if (!removed) {
                        return call.setFailure(Call.ErrorTag.SecurityException, "the network was not removed");
                    }
                }
            }
        }
        if (!found) {
            return call.setFailure(Call.ErrorTag.NotFound, ssid);
        }
        return call.setSuccess(null);
    }
}
