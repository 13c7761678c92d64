// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.net.wifi.WifiAdminProfile on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.net.wifi;

public class WifiAdminProfile {

    public String ssid;
    public String security;
    public String psk;
    public String password;
    public String userIdentity;
    public String anonymousIdentity;
    public String phase2;
    public String caCertificate;
    public String clientCertification;
    public String wepKey1;
    public String wepKey2;
    public String wepKey3;
    public String wepKey4;
    public int wepKeyId;
    public boolean staticIpEnabled;
    public String staticIp;
    public String staticGateway;
    public String staticSubnetMask;
    public String staticPrimaryDns;
    public String staticSecondaryDns;
}
