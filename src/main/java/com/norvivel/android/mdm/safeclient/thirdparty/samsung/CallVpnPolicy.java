/*
 * Carries out VPN-policy requests for Samsung Knox devices: execute picks one branch by function
 * name through is(...), reads request parameters with getS, getB and has, and applies them to the
 * Knox VpnPolicy. Each branch records its outcome on this Call through setSuccess, setFailure,
 * mustBeTrue or returnBoolean, and execute then returns the same object. Private helpers cover
 * three other jobs: turning CC mode off before profiles are created, installing a client
 * certificate and then defining an enterprise VPN connection, and unlocking the credential storage
 * and polling until it reports unlocked. A comma-splitting list helper sits beside them.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.util.Base64;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.EnterpriseVpnConnection;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.EnterpriseVpnPolicy;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.knox.KnoxPerAppVpnController;
import com.norvivel.android.mdm.safeclient.ui.DefaultActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Every handler works through the request parameters and result state kept by the Call base class,
 * so one instance serves one request.
 */
public class CallVpnPolicy extends Call {
    /**
     * All four arguments go straight to Call, which keeps the payload, the root JSON, the request
     * id and the parameter data.
     */
    public CallVpnPolicy(Payload payload, JSONObject root, String requestId, JSONObject data) {
        super(payload, root, requestId, data);
    }

    /**
     * Asks Knox for the generic VPN policy of one fixed package with the argument 0 and maps a
     * null result to "Package not found". A SecurityException is logged and returned as "ERROR:"
     * plus its message, so the caller always gets a string back.
     */
    public static String test(DefaultActivity defaultActivity) {
        EnterpriseKnoxManager enterpriseKnoxManager = EnterpriseKnoxManager.getInstance(defaultActivity);
        try {
            if (enterpriseKnoxManager.getGenericVpnPolicy("com.cisco.anyconnect.vpn.android.avf", 0) == null) {
                return "Package not found";
            } else {
                return "Package found";
            }
        } catch (SecurityException e) {
            AppLog.e(TAG, e.getMessage(), e);
            return "ERROR:" + e.getMessage();
        }
    }

    @Override
    public Call execute() throws Exception {
        // The policy is fetched before dispatch, even for the container-package branches that
        // never use it.
        VpnPolicy vpnPolicy = KNOX3.enterprise().getVpnPolicy();
        if (is("createProfile")) {
            // This delete runs only for a supported vpnType and its result is ignored, so an
            // existing profile with the same name is removed before the new one is created.
            if (StringHelper.equals(getS("vpnType"), "IPSEC_XAUTH_PSK")
                    || StringHelper.equals(getS("vpnType"), "PPTP")) {
                vpnPolicy.deleteProfile(getS("profileName"));
            }
            // The requested type IPSEC_XAUTH_PSK is stored as the Knox type L2TP_IPSEC_PSK. For
            // example, vpnType "IPSEC_XAUTH_PSK" with secret "s" gives vpnType "L2TP_IPSEC_PSK"
            // and l2tpSecret "s".
            if (StringHelper.equals(getS("vpnType"), "IPSEC_XAUTH_PSK")) {
                disableCC();
                VpnAdminProfile vpnAdminProfile = new VpnAdminProfile();
                vpnAdminProfile.profileName = getS("profileName");
                vpnAdminProfile.serverName = getS("serverName");
                vpnAdminProfile.vpnType = "L2TP_IPSEC_PSK";
                vpnAdminProfile.userName = getS("userName");
                vpnAdminProfile.userPassword = getS("userPassword");
                vpnAdminProfile.l2tpSecret = getS("secret");
                vpnAdminProfile.ipsecPreSharedKey = getS("IPSecPreSharedKey");
                // No explicit setSuccess follows, so the outcome rests on mustBeTrue with the
                // boolean from createProfile.
                mustBeTrue(vpnPolicy.createProfile(vpnAdminProfile));
            } else if (StringHelper.equals(getS("vpnType"), "PPTP")) {
                disableCC();
                VpnAdminProfile vpnAdminProfile = new VpnAdminProfile();
                vpnAdminProfile.profileName = getS("profileName");
                vpnAdminProfile.serverName = getS("serverName");
                vpnAdminProfile.vpnType = "PPTP";
                vpnAdminProfile.userName = getS("userName");
                vpnAdminProfile.userPassword = getS("userPassword");
                // PPTP profiles made here always have encryption turned on, and the request can't
                // change that.
                vpnAdminProfile.enablePPTPEncryption = true;
                mustBeTrue(vpnPolicy.createProfile(vpnAdminProfile));
            } else {
                // Any vpnType other than IPSEC_XAUTH_PSK or PPTP ends here, leaving the old profile
                // in place.
                setFailure(ErrorTag.InvalidPackage);
            }
        } else if (is("addContainerPackagesToVpn")) {
            // These three branches hand the whole request to KnoxPerAppVpnController with this
            // Call as argument, and nothing in this method sets a result for them.
            KnoxPerAppVpnController.addContainerPackagesToVpn(this);
        } else if (is("removeContainerPackagesFromVpn")) {
            KnoxPerAppVpnController.removeContainerPackagesFromVpn(this);
        } else if (is("removeAllContainerPackagesFromVpn")) {
            KnoxPerAppVpnController.removeAllContainerPackagesFromVpn(this);
        } else if (is("deleteProfile")) {
            // The result of deleteProfile is not checked, so success is reported whenever the call
            // does not throw, even for a name that doesn't exist.
            vpnPolicy.deleteProfile(getS("profileName"));
            setSuccess(null);
        } else if (is("setUserPassword")) {
            mustBeTrue(vpnPolicy.setUserPassword(getS("profileName"), getS("userPassword")));
        } else if (is("setUserName")) {
            mustBeTrue(vpnPolicy.setUserName(getS("profileName"), getS("userName")));
        } else if (is("setServerName")) {
            // The result of this call is not checked either, and success depends only on the call
            // not throwing. The same holds for setProfileName, setPPTPEncryptionEnabled,
            // setL2TPSecret and setId below.
            vpnPolicy.setServerName(getS("profileName"), getS("serverName"));
            setSuccess(null);
        } else if (is("setProfileName")) {
            vpnPolicy.setProfileName(getS("oldProfileName"), getS("newProfileName"));
            setSuccess(null);
        } else if (is("setPPTPEncryptionEnabled")) {
            vpnPolicy.setPPTPEncryptionEnabled(getS("profileName"), getB("enabled"));
            setSuccess(null);
        } else if (is("setL2TPSecret")) {
            // The L2TP secret call takes the boolean "enabled" parameter as well as the secret
            // string.
            vpnPolicy.setL2TPSecret(getS("profileName"), getB("enabled"), getS("secret"));
            setSuccess(null);
        } else if (is("setIpSecIdentifier")) {
            mustBeTrue(vpnPolicy.setIpSecIdentifier(getS("profileName"), getS("IPSecIdentifier")));
        } else if (is("setId")) {
            vpnPolicy.setId(getS("profileName"), getS("id"));
            setSuccess(null);
        } else if (is("setIPSecUserCertificate")) {
            mustBeTrue(vpnPolicy.setIPSecUserCertificate(getS("profileName"), getS("certificate")));
        } else if (is("setIPSecPreSharedKey")) {
            mustBeTrue(vpnPolicy.setIPSecPreSharedKey(getS("profileName"), getS("psk")));
        } else if (is("setIPSecCaCertificate")) {
            mustBeTrue(vpnPolicy.setIPSecCaCertificate(getS("profileName"), getS("certificate")));
        } else if (is("setForwardRoutes")) {
            // The routes arrive as a single string parameter and pass through getArray before they
            // reach the policy. The DNS servers and DNS domains branches work the same way.
            mustBeTrue(vpnPolicy.setForwardRoutes(getS("profileName"), getArray(getS("routes"))));
        } else if (is("setDnsServers")) {
            mustBeTrue(vpnPolicy.setDnsServers(getS("profileName"), getArray(getS("dnsServers"))));
        } else if (is("setDnsDomains")) {
            mustBeTrue(vpnPolicy.setDnsDomains(getS("profileName"), getArray(getS("searchDomains"))));
        } else if (is("isPPTPEncryptionEnabled")) {
            // Boolean queries report through returnBoolean, while the getters below pass their
            // value to setSuccess.
            returnBoolean(vpnPolicy.isPPTPEncryptionEnabled(getS("profileName")));
        } else if (is("isAdminProfile")) {
            returnBoolean(vpnPolicy.isAdminProfile(getS("profileName")));
        } else if (is("getVpnList")) {
            // Array results go through concatArray before setSuccess rather than being stored as
            // the raw array.
            setSuccess(concatArray(vpnPolicy.getVpnList()));
        } else if (is("getUserPassword")) {
            setSuccess(vpnPolicy.getUserPassword(getS("profileName")));
        } else if (is("getUserName")) {
            setSuccess(vpnPolicy.getUserName(getS("profileName")));
        } else if (is("getType")) {
            setSuccess(vpnPolicy.getType(getS("profileName")));
        } else if (is("getState")) {
            setSuccess(vpnPolicy.getState(getS("profileName")));
        } else if (is("getServerName")) {
            setSuccess(vpnPolicy.getServerName(getS("profileName")));
        } else if (is("getL2TPSecret")) {
            setSuccess(vpnPolicy.getL2TPSecret(getS("profileName")));
        } else if (is("getIpSecIdentifier")) {
            setSuccess(vpnPolicy.getIpSecIdentifier(getS("profileName")));
        } else if (is("getId")) {
            setSuccess(vpnPolicy.getId(getS("profileName")));
        } else if (is("getIPSecUserCertificate")) {
            setSuccess(vpnPolicy.getIPSecUserCertificate(getS("profileName")));
        } else if (is("getIPSecPreSharedKey")) {
            setSuccess(vpnPolicy.getIPSecPreSharedKey(getS("profileName")));
        } else if (is("getIPSecCaCertificate")) {
            setSuccess(vpnPolicy.getIPSecCaCertificate(getS("profileName")));
        } else if (is("getForwardRoutes")) {
            setSuccess(concatArray(vpnPolicy.getForwardRoutes(getS("profileName"))));
        } else if (is("getDnsServers")) {
            setSuccess(concatArray(vpnPolicy.getDnsServers(getS("profileName"))));
        } else if (is("getDnsDomains")) {
            setSuccess(concatArray(vpnPolicy.getDnsDomains(getS("profileName"))));
        } else if (is("createPPTPProfile")) {
            VpnAdminProfile vpnAdminProfile = new VpnAdminProfile();
            vpnAdminProfile.profileName = getS("profileName");
            vpnAdminProfile.serverName = getS("serverName");
            vpnAdminProfile.vpnType = "PPTP";
            vpnAdminProfile.userName = getS("userName");
            vpnAdminProfile.userPassword = getS("userPassword");
            vpnAdminProfile.enablePPTPEncryption = true;
            mustBeTrue(vpnPolicy.createProfile(vpnAdminProfile));
        } else if (is("createL2TPPSKProfile")) {
            VpnAdminProfile vpnAdminProfile = new VpnAdminProfile();
            vpnAdminProfile.profileName = getS("profileName");
            vpnAdminProfile.serverName = getS("serverName");
            vpnAdminProfile.vpnType = "L2TP_IPSEC_PSK";
            vpnAdminProfile.userName = getS("userName");
            vpnAdminProfile.userPassword = getS("userPassword");
            vpnAdminProfile.l2tpSecret = getS("secret");
            vpnAdminProfile.ipsecPreSharedKey = getS("IPSecPreSharedKey");
            mustBeTrue(vpnPolicy.createProfile(vpnAdminProfile));
        } else {
            // A function name that no branch matches is marked UnknownFunction, and the payload
            // also gets the numeric error code.
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(411005);
        }
        return this;
    }

    /**
     * Asks the advanced restriction policy to turn CC mode off and logs the boolean it returns.
     * Any Throwable is caught and logged as a warning, so profile creation goes ahead even when
     * this step fails.
     */
    private void disableCC() {
        try {
            boolean setCCMode = EnterpriseKnoxManager.getInstance(getContext())
                    .getAdvancedRestrictionPolicy()
                    .setCCMode(false);

            AppLog.i(TAG, "Disabling CC mode:" + setCCMode);
        } catch (Throwable t) {
            AppLog.w(TAG, "Can't disable CC mode:" + t.getMessage());
        }
    }

    /**
     * The client certificate must be installed before the connection is created, and the
     * connection is attempted only if that install succeeds. success stays false when no
     * enterprise policy is available, the install fails or the connection fails. If a
     * SecurityException or UnsupportedOperationException is thrown, it is only logged and
     * mustBeTrue is never reached.
     */
    private void createJuniperVPN() {
        boolean success = false;
        try {
            String certPassword = null;
            byte[] certData = null;
            EnterpriseVpnPolicy vpnPolicy = KNOX3.getEnterpriseVPNPolicy();
            if (vpnPolicy != null) {
                // Without a CertificatePassword parameter, null is passed as the password.
                if (has("CertificatePassword")) {
                    certPassword = getS("CertificatePassword");
                }
                // Invalid Base64 makes android.util.Base64.decode throw IllegalArgumentException,
                // which neither catch handles, so it reaches the caller.
                certData = Base64.decode(getS("CertificateData"), Base64.DEFAULT);
                success = vpnPolicy.installClientCertificate("anyconnect", certData, certPassword);
                if (success) {
                    success = createJuniperConnection(vpnPolicy);
                }
            }
            mustBeTrue(success);
        } catch (SecurityException e) {
            AppLog.w(TAG, "SecurityException: " + e);
        } catch (UnsupportedOperationException e) {
            AppLog.w(TAG, "UnsupportedOperationException: " + e);
        }
    }

    // Polls the credential storage once a second, for up to 60 seconds, until it reports unlocked (1).
    private boolean waitToUnlock(SecurityPolicy securityPolicy) throws InterruptedException {
        // retries-- > 0 allows exactly 60 passes, and each pass sleeps before it checks. So even
        // storage that is already unlocked is seen only after one second, and the last check comes
        // after about 60 seconds. An InterruptedException from sleep goes to the caller.
        int retries = 60;
        while (retries-- > 0) {
            Thread.sleep(1000);
            int status = securityPolicy.getCredentialStorageStatus();
            AppLog.i(TAG, "Credential storage status = " + status);
            if (status == 1) {
                return true;
            }
        }
        return false;
    }

    private void unlockStorage() {
        try {
            SecurityPolicy securityPolicy = KNOX3.getSecurityPolicy();
            // Status 1 and status 2 are handled as their comments say, and the other listed values
            // are only logged. Any value that is not listed, such as 5, falls out of the switch
            // with no log and no failure.
            int status = securityPolicy.getCredentialStorageStatus();
            AppLog.i(TAG, "Really unlocking: " + status);
            switch (status) {
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    AppLog.w(TAG,"InvalidStatus:" + status);
                    break;
                case 1:
                    // Already unlocked, nothing to do
                    break;
                case 2:
                    // Locked: ask for unlock and wait for the user
                    boolean result = securityPolicy.unlockCredentialStorage("");
                    // A false result from the unlock request fails at once with UnlockNotPossible,
                    // while true starts the wait of up to 60 seconds.
                    if (!result) {
                        setFailure(ErrorTag.UnlockNotPossible);
                    } else {
                        if (waitToUnlock(securityPolicy)) {
                            AppLog.i(TAG, "unlocked");
                        } else {
                            setFailure(ErrorTag.UserDidNotUnlock);
                        }
                    }
            }
        } catch (Throwable t) {
            // This also catches an InterruptedException thrown while waiting; it is logged with no
            // failure set, so an interrupted wait ends silently.
            AppLog.w(TAG, "Exception: " + t.getMessage());
        }
    }

    /**
     * Follows the same install-then-connect order and failure handling as the Juniper helper, and
     * differs only in the connection it builds.
     */
    private void createAnyconnectVPN() {
        boolean success = false;
        try {
            String cert_psw = null;
            byte[] cert_blob = null;
            EnterpriseVpnPolicy vpnPolicy = KNOX3.getEnterpriseVPNPolicy();
            if (vpnPolicy != null) {
                if (has("CertificatePassword")) {
                    cert_psw = getS("CertificatePassword");
                }
                cert_blob = Base64.decode(getS("CertificateData"), Base64.DEFAULT);

                success = vpnPolicy.installClientCertificate("anyconnect", cert_blob, cert_psw);
                if (success) {
                    success = createAnyconnectConnection(vpnPolicy);
                }
            }

            mustBeTrue(success);
        } catch (SecurityException e) {
            AppLog.w(TAG, "SecurityException: " + e);
        } catch (UnsupportedOperationException e) {
            AppLog.w(TAG, "UnsupportedOperationException: " + e);
        }
    }

    /**
     * The connection takes its name from profileName and its host from serverName, with type
     * "anyconnect" and certificate auth mode "Automatic", and null is passed as the second
     * argument. Either caught exception gives false, which the caller then passes to mustBeTrue.
     */
    private boolean createAnyconnectConnection(EnterpriseVpnPolicy vpnPolicy) {
        EnterpriseVpnConnection con = new EnterpriseVpnConnection();
        con.name = getS("profileName");
        con.host = getS("serverName");
        con.type = "anyconnect";
        con.setCertAuthMode("Automatic");
        try {
            return vpnPolicy.setEnterpriseVpnConnection(con, null);
        } catch (SecurityException e) {
            AppLog.w(TAG, "SecurityException: " + e);
        } catch (UnsupportedOperationException e) {
            AppLog.w(TAG, "UnsupportedOperationException: " + e);
        }
        return false;
    }

    private boolean createJuniperConnection(EnterpriseVpnPolicy vpnPolicy) {
        EnterpriseVpnConnection con = new EnterpriseVpnConnection();
        con.name = getS("profileName");
        con.host = getS("serverName");
        // This differs from the AnyConnect connection only in its type, which here is "Automatic"
        // rather than "anyconnect".
        con.type = "Automatic";
        con.setCertAuthMode("Automatic");
        try {
            return vpnPolicy.setEnterpriseVpnConnection(con, null);
        } catch (SecurityException e) {
            AppLog.w(TAG, "SecurityException: " + e);
        } catch (UnsupportedOperationException e) {
            AppLog.w(TAG, "UnsupportedOperationException: " + e);
        }
        return false;
    }

    /**
     * A null input gives an empty list. Any other input is split on commas with whitespace kept
     * and trailing empty parts dropped, so "a, b,,c," gives ["a", " b", "", "c"], and an empty
     * string gives [""]. Any exception during the split gives null, not an empty list.
     */
    public List<String> getStringList(String data) {
        if (data == null) {
            return new ArrayList<>();
        } else {
            try {
                String[] array = data.split(",");
                ArrayList<String> result = new ArrayList<>();
                Collections.addAll(result, array);
                return result;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
