package com.norvivel.android.mdm.safeclient.thirdparty.samsung.core;

import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enterprise VPN connections on Knox 3: the client certificate is kept until the connection is
 * set, then the connection becomes a profile of the vendor's generic VPN policy carrying that
 * certificate, and the profile is activated.
 */
public class EnterpriseVpnPolicy {
    private static final String TAG = Constants.TAG_PREFFIX + "EVPN";
    /** The AnyConnect client, the vendor the VPN functions configure. */
    private static final String VPN_PACKAGE = "com.cisco.anyconnect.vpn.android.avf";
    private static final EnterpriseVpnPolicy instance = new EnterpriseVpnPolicy();

    private byte[] certificate;
    private String certificatePassword;

    static EnterpriseVpnPolicy singleton() {
        return instance;
    }

    /**
     * Keeps the certificate for the next connection; false when there is none.
     */
    public synchronized boolean installClientCertificate(String vpnType, byte[] certificate, String password) {
        if (certificate == null || certificate.length == 0) {
            return false;
        }
        this.certificate = certificate;
        this.certificatePassword = password;
        return true;
    }

    /**
     * Creates the connection as a generic VPN profile and activates it. False when a step fails.
     */
    public synchronized boolean setEnterpriseVpnConnection(EnterpriseVpnConnection connection, String oldName) {
        GenericVpnPolicy policy = KNOX3.manager().getGenericVpnPolicy(VPN_PACKAGE, KNOX3.getContainerId());
        if (policy == null) {
            return false;
        }
        String profile;
        try {
            JSONObject attributes = new JSONObject();
            attributes.put("profileName", connection.name);
            attributes.put("host", connection.host);
            attributes.put("vpn_type", connection.type);
            attributes.put("authentication_mode", connection.getCertAuthMode());
            JSONObject parameters = new JSONObject();
            parameters.put("profile_attribute", attributes);
            profile = new JSONObject().put("KNOX_VPN_PARAMETERS", parameters).toString();
        } catch (JSONException e) {
            AppLog.w(TAG, e.getMessage());
            return false;
        }
        if (policy.createVpnProfile(profile) != 0) {
            AppLog.w(TAG, "createVpnProfile failed for " + connection.name);
            return false;
        }
        if (certificate != null && !policy.setUserCertificate(connection.name, certificate, certificatePassword)) {
            return false;
        }
        return policy.activateVpnProfile(connection.name, true) == 0;
    }
}
