// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.net.vpn.GenericVpnPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.net.vpn;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A provider's VPN profiles: answers 0 (success) or -1, as the project checks them. Profiles are
 * JSON documents; the profile name is read from profile_attribute.profileName.
 */
public class GenericVpnPolicy {

    private final Map<String, String> profiles = new HashMap<>();
    private final Map<String, Set<String>> packages = new HashMap<>();
    private final Set<String> active = new HashSet<>();
    private final Map<String, byte[]> certificates = new HashMap<>();

    public synchronized int createVpnProfile(String profileJson) {
        try {
            String name = new JSONObject(profileJson).getJSONObject("KNOX_VPN_PARAMETERS")
                    .getJSONObject("profile_attribute").getString("profileName");
            profiles.put(name, profileJson);
            packages.put(name, new HashSet<String>());
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public synchronized boolean setUserCertificate(String profileName, byte[] certificate, String password) {
        if (!profiles.containsKey(profileName) || certificate == null) {
            return false;
        }
        certificates.put(profileName, certificate);
        return true;
    }

    /** The number of packages now routed, or -1 without such a profile. */
    public synchronized int addAllPackagesToVpn(String profileName) {
        if (!profiles.containsKey(profileName)) {
            return -1;
        }
        packages.get(profileName).add("*");
        return packages.get(profileName).size();
    }

    public synchronized int activateVpnProfile(String profileName, boolean enable) {
        if (!profiles.containsKey(profileName)) {
            return -1;
        }
        if (enable) {
            active.add(profileName);
        } else {
            active.remove(profileName);
        }
        return 0;
    }

    public synchronized int addContainerPackagesToVpn(int containerId, String[] packageList, String profileName) {
        if (!profiles.containsKey(profileName) || packageList == null) {
            return -1;
        }
        for (String p : packageList) {
            packages.get(profileName).add(containerId + ":" + p);
        }
        return 0;
    }

    public synchronized int removeContainerPackagesFromVpn(int containerId, String[] packageList, String profileName) {
        if (!profiles.containsKey(profileName) || packageList == null) {
            return -1;
        }
        for (String p : packageList) {
            packages.get(profileName).remove(containerId + ":" + p);
        }
        return 0;
    }

    public synchronized int removeAllContainerPackagesFromVpn(int containerId, String profileName) {
        if (!profiles.containsKey(profileName)) {
            return -1;
        }
        Iterator<String> i = packages.get(profileName).iterator();
        while (i.hasNext()) {
            if (i.next().startsWith(containerId + ":")) {
                i.remove();
            }
        }
        return 0;
    }
}
