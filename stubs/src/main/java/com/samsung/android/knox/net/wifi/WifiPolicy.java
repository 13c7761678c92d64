// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.net.wifi.WifiPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.net.wifi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WifiPolicy {

    private final Map<String, WifiAdminProfile> profiles = new LinkedHashMap<>();
    private final List<String> blockedNetworks = new ArrayList<>();
    private final List<String> whiteList = new ArrayList<>();
    private final List<String> blackList = new ArrayList<>();
    private boolean ssidRestrictionActive;
    private boolean apSettingUserModificationAllowed = true;
    private boolean allowUserPolicyChanges = true;
    private boolean allowUserProfiles = true;
    private boolean stateChangeAllowed = true;
    private boolean automaticConnection = true;
    private String[] apSetting;

    public synchronized boolean setWifiProfile(WifiAdminProfile profile) {
        if (profile == null || profile.ssid == null || profile.ssid.isEmpty()) {
            return false;
        }
        profiles.put(profile.ssid, profile);
        return true;
    }

    public synchronized List<String> getNetworkSSIDList() {
        return new ArrayList<>(profiles.keySet());
    }

    public synchronized boolean removeNetworkConfiguration(String ssid) {
        return profiles.remove(ssid) != null;
    }

    /** Passwords of admin profiles are never shown to the user. */
    public boolean getPasswordHidden() {
        return true;
    }

    public synchronized boolean activateWifiSsidRestriction(boolean activate) {
        ssidRestrictionActive = activate;
        return true;
    }

    public synchronized boolean isWifiSsidRestrictionActive() {
        return ssidRestrictionActive;
    }

    public synchronized boolean addBlockedNetwork(String ssid) {
        if (!blockedNetworks.contains(ssid)) {
            blockedNetworks.add(ssid);
        }
        return true;
    }

    public synchronized boolean removeBlockedNetwork(String ssid) {
        return blockedNetworks.remove(ssid);
    }

    public synchronized List<String> getBlockedNetworks() {
        return new ArrayList<>(blockedNetworks);
    }

    public synchronized boolean isNetworkBlocked(String ssid, boolean showMsg) {
        return blockedNetworks.contains(ssid);
    }

    public synchronized boolean addWifiSsidsToWhiteList(ArrayList<String> ssids) {
        return addAll(whiteList, ssids);
    }

    public synchronized boolean addWifiSsidsToBlackList(ArrayList<String> ssids) {
        return addAll(blackList, ssids);
    }

    public synchronized boolean removeWifiSsidsFromWhiteList(ArrayList<String> ssids) {
        return whiteList.removeAll(ssids) || true;
    }

    public synchronized boolean removeWifiSsidsFromBlackList(ArrayList<String> ssids) {
        return blackList.removeAll(ssids) || true;
    }

    public synchronized boolean clearWifiSsidsFromWhiteList() {
        whiteList.clear();
        return true;
    }

    public synchronized boolean clearWifiSsidsFromBlackList() {
        blackList.clear();
        return true;
    }

    public synchronized List<String> getWifiSsidsFromWhiteLists() {
        return new ArrayList<>(whiteList);
    }

    public synchronized List<String> getWifiSsidsFromBlackLists() {
        return new ArrayList<>(blackList);
    }

    public synchronized boolean allowWifiApSettingUserModification(boolean allow) {
        apSettingUserModificationAllowed = allow;
        return true;
    }

    public synchronized boolean isWifiApSettingUserModificationAllowed() {
        return apSettingUserModificationAllowed;
    }

    public synchronized boolean setWifiApSetting(String ssid, String securityType, String password) {
        apSetting = new String[]{ssid, securityType, password};
        return true;
    }

    public synchronized boolean setAllowUserPolicyChanges(boolean allow) {
        allowUserPolicyChanges = allow;
        return true;
    }

    public synchronized boolean getAllowUserPolicyChanges() {
        return allowUserPolicyChanges;
    }

    public synchronized boolean setAllowUserProfiles(boolean allow) {
        allowUserProfiles = allow;
        return true;
    }

    public synchronized boolean getAllowUserProfiles(boolean showMsg) {
        return allowUserProfiles;
    }

    public synchronized boolean setWifiStateChangeAllowed(boolean allow) {
        stateChangeAllowed = allow;
        return true;
    }

    public synchronized boolean isWifiStateChangeAllowed() {
        return stateChangeAllowed;
    }

    public synchronized boolean setAutomaticConnectionToWifi(boolean enable) {
        automaticConnection = enable;
        return true;
    }

    private static boolean addAll(List<String> list, List<String> ssids) {
        for (String ssid : ssids) {
            if (!list.contains(ssid)) {
                list.add(ssid);
            }
        }
        return true;
    }
}
