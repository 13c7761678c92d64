// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.net.vpn.VpnPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.net.vpn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Profiles are kept by name; every value set on a profile is read back from it. */
public class VpnPolicy {

    private static class Profile {
        final Map<String, String> values = new HashMap<>();
        final Map<String, List<String>> lists = new HashMap<>();
        boolean pptpEncryption;
        boolean l2tpSecretEnabled;
    }

    private final Map<String, Profile> profiles = new LinkedHashMap<>();

    public synchronized boolean createProfile(VpnAdminProfile admin) {
        if (admin == null || admin.profileName == null || admin.profileName.isEmpty() || profiles.containsKey(admin.profileName)) {
            return false;
        }
        Profile p = new Profile();
        p.values.put("ServerName", admin.serverName);
        p.values.put("Type", admin.vpnType);
        p.values.put("UserName", admin.userName);
        p.values.put("UserPassword", admin.userPassword);
        p.values.put("IPSecPreSharedKey", admin.ipsecPreSharedKey);
        p.values.put("L2TPSecret", admin.l2tpSecret);
        p.values.put("State", "disconnected");
        p.pptpEncryption = admin.enablePPTPEncryption;
        p.l2tpSecretEnabled = admin.l2tpSecret != null;
        profiles.put(admin.profileName, p);
        return true;
    }

    public synchronized void deleteProfile(String profileName) {
        profiles.remove(profileName);
    }

    public synchronized List<String> getVpnList() {
        return new ArrayList<>(profiles.keySet());
    }

    public synchronized boolean isAdminProfile(String profileName) {
        return profiles.containsKey(profileName);
    }

    public synchronized void setProfileName(String oldName, String newName) {
        Profile p = profiles.remove(oldName);
        if (p != null) {
            profiles.put(newName, p);
        }
    }

    public synchronized void setPPTPEncryptionEnabled(String profileName, boolean enable) {
        Profile p = profiles.get(profileName);
        if (p != null) {
            p.pptpEncryption = enable;
        }
    }

    public synchronized boolean isPPTPEncryptionEnabled(String profileName) {
        Profile p = profiles.get(profileName);
        return p != null && p.pptpEncryption;
    }

    public synchronized void setL2TPSecret(String profileName, boolean enable, String secret) {
        Profile p = profiles.get(profileName);
        if (p != null) {
            p.l2tpSecretEnabled = enable;
            p.values.put("L2TPSecret", secret);
        }
    }

    public synchronized String getL2TPSecret(String profileName) {
        return value(profileName, "L2TPSecret");
    }

    public synchronized String getType(String profileName) {
        return value(profileName, "Type");
    }

    public synchronized String getState(String profileName) {
        return value(profileName, "State");
    }

    public synchronized boolean setForwardRoutes(String profileName, ArrayList<String> routes) {
        return list(profileName, "ForwardRoutes", routes);
    }

    public synchronized boolean setDnsServers(String profileName, ArrayList<String> servers) {
        return list(profileName, "DnsServers", servers);
    }

    public synchronized boolean setDnsDomains(String profileName, ArrayList<String> domains) {
        return list(profileName, "DnsDomains", domains);
    }

    public synchronized List<String> getForwardRoutes(String profileName) {
        return list(profileName, "ForwardRoutes");
    }

    public synchronized List<String> getDnsServers(String profileName) {
        return list(profileName, "DnsServers");
    }

    public synchronized List<String> getDnsDomains(String profileName) {
        return list(profileName, "DnsDomains");
    }

    public synchronized boolean setUserPassword(String profileName, String value) {
        return store(profileName, "UserPassword", value);
    }

    public synchronized String getUserPassword(String profileName) {
        return value(profileName, "UserPassword");
    }

    public synchronized boolean setUserName(String profileName, String value) {
        return store(profileName, "UserName", value);
    }

    public synchronized String getUserName(String profileName) {
        return value(profileName, "UserName");
    }

    public synchronized void setServerName(String profileName, String value) {
        store(profileName, "ServerName", value);
    }

    public synchronized String getServerName(String profileName) {
        return value(profileName, "ServerName");
    }

    public synchronized boolean setIpSecIdentifier(String profileName, String value) {
        return store(profileName, "IpSecIdentifier", value);
    }

    public synchronized String getIpSecIdentifier(String profileName) {
        return value(profileName, "IpSecIdentifier");
    }

    public synchronized void setId(String profileName, String value) {
        store(profileName, "Id", value);
    }

    public synchronized String getId(String profileName) {
        return value(profileName, "Id");
    }

    public synchronized boolean setIPSecUserCertificate(String profileName, String value) {
        return store(profileName, "IPSecUserCertificate", value);
    }

    public synchronized String getIPSecUserCertificate(String profileName) {
        return value(profileName, "IPSecUserCertificate");
    }

    public synchronized boolean setIPSecPreSharedKey(String profileName, String value) {
        return store(profileName, "IPSecPreSharedKey", value);
    }

    public synchronized String getIPSecPreSharedKey(String profileName) {
        return value(profileName, "IPSecPreSharedKey");
    }

    public synchronized boolean setIPSecCaCertificate(String profileName, String value) {
        return store(profileName, "IPSecCaCertificate", value);
    }

    public synchronized String getIPSecCaCertificate(String profileName) {
        return value(profileName, "IPSecCaCertificate");
    }

    private boolean store(String profileName, String key, String value) {
        Profile p = profiles.get(profileName);
        if (p == null) {
            return false;
        }
        p.values.put(key, value);
        return true;
    }

    private String value(String profileName, String key) {
        Profile p = profiles.get(profileName);
        return p == null ? null : p.values.get(key);
    }

    private boolean list(String profileName, String key, List<String> values) {
        Profile p = profiles.get(profileName);
        if (p == null) {
            return false;
        }
        p.lists.put(key, new ArrayList<>(values));
        return true;
    }

    private List<String> list(String profileName, String key) {
        Profile p = profiles.get(profileName);
        List<String> values = p == null ? null : p.lists.get(key);
        return values == null ? new ArrayList<String>() : new ArrayList<>(values);
    }
}
