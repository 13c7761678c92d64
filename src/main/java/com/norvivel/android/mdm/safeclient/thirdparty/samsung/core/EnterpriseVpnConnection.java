package com.norvivel.android.mdm.safeclient.thirdparty.samsung.core;

/**
 * One enterprise VPN connection as the VPN functions describe it: name, server host, vendor type
 * and how the certificate is chosen.
 */
public class EnterpriseVpnConnection {
    public String name;
    public String host;
    public String type;
    private String certAuthMode;

    public void setCertAuthMode(String mode) {
        this.certAuthMode = mode;
    }

    public String getCertAuthMode() {
        return certAuthMode;
    }
}
