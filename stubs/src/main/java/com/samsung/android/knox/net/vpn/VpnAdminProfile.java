// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.net.vpn.VpnAdminProfile on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.net.vpn;

public class VpnAdminProfile {

    public String profileName;
    public String serverName;
    public String vpnType;
    public String userName;
    public String userPassword;
    public String ipsecPreSharedKey;
    public String l2tpSecret;
    public boolean enablePPTPEncryption;
}
