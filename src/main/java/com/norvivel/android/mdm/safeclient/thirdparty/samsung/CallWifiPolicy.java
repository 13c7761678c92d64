/*
 * Carries out a Wi-Fi management request named by the call's function, mostly by passing arguments
 * to a Knox WifiPolicy and turning its result into the call's outcome. For setWifiProfile, execute
 * first probes the policy through isAvailableSAFE. When the probe works, the arguments present are
 * copied into a WifiAdminProfile. When it does not, a platform WifiConfiguration is filled
 * according to the security argument, and upsert adds it through WifiManager or updates the saved
 * network with the same SSID. Every other function gets the policy from getWifiPolicy. Anything
 * thrown inside execute becomes a recorded failure rather than escaping.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.WifiProfileHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CallWifiPolicy extends Call {

    public CallWifiPolicy(Payload payload, JSONObject specificArguments, String function, JSONObject overrideArgs) {
        super(payload, specificArguments, function, overrideArgs);
    }

    /**
     * Returns this on every path except removeNetworkConfiguration, which returns whatever
     * setSuccess or WifiProfileHelper.remove hands back. The outcome is carried in the call's own
     * success or failure state, set by the branch taken or by the catch blocks at the end.
     */
    @Override
    public Call execute() {
        try {
            if (is("setWifiProfile")) {
                // isAvailableSAFE returns false on any error while touching WifiPolicy, so a
                // device without a usable Knox policy takes the WifiManager branch instead of
                // failing.
                if (isAvailableSAFE()) {
                    WifiPolicy wifiPolicy = getWifiPolicy(KNOX3.enterprise(), getFunction());
                    // Each field is set only when its key is present in the arguments, so absent
                    // keys keep whatever default WifiAdminProfile gives them.
                    WifiAdminProfile profile = new WifiAdminProfile();
                    if (contains("ssid")) {
                        profile.ssid = getS("ssid");
                    }
                    if (contains("anonymousIdentity")) {
                        profile.anonymousIdentity = getS("anonymousIdentity");
                    }
                    if (contains("caCertificate")) {
                        profile.caCertificate = getS("caCertificate");
                    }
                    if (contains("clientCertification")) {
                        profile.clientCertification = getS("clientCertification");
                    }
                    if (contains("password")) {
                        profile.password = getS("password");
                    }
                    if (contains("phase2")) {
                        profile.phase2 = getS("phase2");
                    }
                    if (contains("psk")) {
                        profile.psk = getS("psk");
                    }
                    if (contains("security")) {
                        profile.security = getS("security");
                    }
                    if (contains("userIdentity")) {
                        profile.userIdentity = getS("userIdentity");
                    }
                    if (contains("wepKey1")) {
                        profile.wepKey1 = getS("wepKey1");
                    }
                    if (contains("wepKey2")) {
                        profile.wepKey2 = getS("wepKey2");
                    }
                    if (contains("wepKey3")) {
                        profile.wepKey3 = getS("wepKey3");
                    }
                    if (contains("wepKey4")) {
                        profile.wepKey4 = getS("wepKey4");
                    }
                    if (contains("wepKeyId")) {
                        profile.wepKeyId = getI("wepKeyId");
                    }
                    if (contains("staticIp")) {
                        profile.staticIp = getS("staticIp");
                        try {
                            profile.staticIpEnabled = !StringHelper.isEmpty(profile.staticIp);
                        } catch (Throwable t) {
                            AppLog.w(TAG, "no static IP");
                        }
                    }
                    if (contains("staticGateway")) {
                        profile.staticGateway = getS("staticGateway");
                    }
                    if (contains("staticSubnetMask")) {
                        profile.staticSubnetMask = getS("staticSubnetMask");
                    }
                    if (contains("staticPrimaryDns")) {
                        profile.staticPrimaryDns = getS("staticPrimaryDns");
                    }
                    if (contains("staticSecondaryDns")) {
                        profile.staticSecondaryDns = getS("staticSecondaryDns");
                    }
                    if (contains("psk")) {
                        profile.psk = getS("psk");
                    }
                    if (contains("wepKeyId")) {
                        profile.wepKeyId = getI("wepKeyId");
                    }
                    // The boolean from setWifiProfile goes to mustBeTrue, which sets the call's
                    // outcome from it.
                    mustBeTrue(wifiPolicy.setWifiProfile(profile));
                } else {
                    // The security argument must match one of the four case labels exactly, since
                    // a String switch compares with equals. A null value makes the switch throw
                    // NullPointerException, which the Exception catch records as a failure.
                    WifiConfiguration wifiConfig = new WifiConfiguration();
                    String security = getS("security");
                    switch (security) {
                        case "NONE":
                            fillWithNoSecurityNetwork(wifiConfig);
                            break;
                        case "WEP":
                            fillWEPSecurityNetwork(wifiConfig);
                            break;
                        case "PSK":
                            fillPSKSecurityNetwork(wifiConfig);
                            break;
                        case "_8021X":
                            fill_8021XPSecurityNetwork(wifiConfig);
                            break;
                        default:
                            // Any other security string ends here and reaches the outer catch,
                            // which records ErrorTag.Exception with this message.
                            throw new Exception("Not security type :"+security);
                    }
                    // upsert records success or failure itself, so nothing more is set here.
                    upsert(wifiConfig);
                }
                // Returning here keeps setWifiProfile out of the dispatch below, which would fetch
                // the policy again and end in the unknown-function branch.
                return this;
            }
            // All remaining functions need Knox. If enterprise() or getWifiPolicy throws, the
            // catch blocks turn it into a failure.
            WifiPolicy wifiPolicy = getWifiPolicy(KNOX3.enterprise(), getFunction());
            if ((is("activateWifiSsidRestriction"))) {
                mustBeTrue(wifiPolicy.activateWifiSsidRestriction(getB("activate")));
            } else if ((is("addBlockedNetwork"))) {
                mustBeTrue(wifiPolicy.addBlockedNetwork(getS("ssid")));
            } else if ((is("setAutomaticConnectionToWifi"))) {
                mustBeTrue(SafeCompatibilityLayer.setAutomaticConnectionToWifi(wifiPolicy, getB("enable")));
            } else if ((is("addWifiSsidsToWhiteList"))) {
                // getArray turns the single ssid argument into the collection the list methods
                // take. The same conversion is used for the blacklist call and both removals.
                mustBeTrue(wifiPolicy.addWifiSsidsToWhiteList(getArray(getS("ssid"))));
            } else if ((is("addWifiSsidsToBlackList"))) {
                mustBeTrue(wifiPolicy.addWifiSsidsToBlackList(getArray(getS("ssid"))));
            } else if ((is("allowWifiApSettingUserModification"))) {
                mustBeTrue(wifiPolicy.allowWifiApSettingUserModification(getB("allow")));
            } else if ((is("clearWifiSsidsFromBlackList"))) {
                // When the blacklist is null or already empty, no clear call is made and success
                // is reported directly. The whitelist branch below works the same way.
                if (wifiPolicy.getWifiSsidsFromBlackLists() != null && wifiPolicy.getWifiSsidsFromBlackLists().size() > 0) {
                    mustBeTrue(wifiPolicy.clearWifiSsidsFromBlackList());
                } else {
                    setSuccess(null);
                }
            } else if ((is("clearWifiSsidsFromWhiteList"))) {
                if (wifiPolicy.getWifiSsidsFromWhiteLists() != null && wifiPolicy.getWifiSsidsFromWhiteLists().size() > 0) {
                    mustBeTrue(wifiPolicy.clearWifiSsidsFromWhiteList());
                } else {
                    setSuccess(null);
                }
            } else if ((is("activateWifiSsidRestriction"))) {
                mustBeTrue(wifiPolicy.activateWifiSsidRestriction(getB("activate")));
            } else if ((is("getAllowUserPolicyChanges"))) {
                // Query functions pass the policy's answer to returnBoolean instead of mustBeTrue.
                returnBoolean(wifiPolicy.getAllowUserPolicyChanges());
            } else if ((is("getAllowUserProfiles"))) {
                returnBoolean(wifiPolicy.getAllowUserProfiles(getB("showMsg")));
            } else if ((is("getBlockedNetworks"))) {
                setSuccess(concatArray(wifiPolicy.getBlockedNetworks()));
            } else if ((is("getNetworkSSIDList"))) {
                setSuccess(concatArray(wifiPolicy.getNetworkSSIDList()));
            } else if ((is("getPasswordHidden"))) {
                returnBoolean(wifiPolicy.getPasswordHidden());
            } else if ((is("isNetworkBlocked"))) {
                returnBoolean(wifiPolicy.isNetworkBlocked(getS("ssid"), getB("showMsg")));
            } else if ((is("isWifiApSettingUserModificationAllowed"))) {
                returnBoolean(wifiPolicy.isWifiApSettingUserModificationAllowed());
            } else if ((is("isWifiSsidRestrictionActive"))) {
                returnBoolean(wifiPolicy.isWifiSsidRestrictionActive());
            } else if ((is("isWifiStateChangeAllowed"))) {
                returnBoolean(wifiPolicy.isWifiStateChangeAllowed());
            } else if ((is("removeBlockedNetwork"))) {
                mustBeTrue(wifiPolicy.removeBlockedNetwork(getS("ssid")));
            } else if ((is("removeNetworkConfiguration"))) {
                // showNetworks catches and logs anything thrown while reading the SSID list, so it
                // cannot stop the removal that follows.
                showNetworks(wifiPolicy);
                AppLog.i(TAG, "removeNetworkConfiguration [BEGIN]");
                try {
                    // Knox removal is tried first. A false result or any Throwable falls through
                    // to WifiProfileHelper.remove, whose returned call becomes the result of
                    // execute.
                    boolean isOK = wifiPolicy.removeNetworkConfiguration(getS("ssid"));
                    AppLog.i(TAG, "removeNetworkConfiguration [USING KNOX] " + isOK);
                    if (isOK) {
                        return setSuccess(null);
                    }
                } catch (Throwable e) {
                    AppLog.w(TAG, e.getMessage());
                }
                return WifiProfileHelper.remove(this);
            } else if ((is("removeWifiSsidsFromBlackList"))) {
                mustBeTrue(wifiPolicy.removeWifiSsidsFromBlackList(getArray(getS("ssid"))));
            } else if ((is("removeWifiSsidsFromWhiteList"))) {
                mustBeTrue(wifiPolicy.removeWifiSsidsFromWhiteList(getArray(getS("ssid"))));
            } else if ((is("setAllowUserPolicyChanges"))) {
                mustBeTrue(wifiPolicy.setAllowUserPolicyChanges(getB("enable")));
            } else if ((is("setAllowUserProfiles"))) {
                mustBeTrue(wifiPolicy.setAllowUserProfiles(getB("enable")));
            } else if ((is("setWifiApSetting"))) {
                mustBeTrue(wifiPolicy.setWifiApSetting(getS("ssid"), getS("securityType"), getS("password")));
            } else if ((is("setWifiStateChangeAllowed"))) {
                mustBeTrue(wifiPolicy.setWifiStateChangeAllowed(getB("allow")));
            } else {
                // Any function name not matched above fails as UnknownFunction, and the payload
                // also gets a numeric error code.
                setFailure(ErrorTag.UnknownFunction);
                getPayload().setErrorCode(411005);
            }
        } catch (Exception e1) {
            // Exceptions record ErrorTag.Exception, and other Throwables such as Errors record
            // SevereException, each with its message. execute still returns this afterwards.
            setFailure(ErrorTag.Exception, e1.getMessage());
        } catch (Throwable t) {
            setFailure(ErrorTag.SevereException, t.getMessage());
        }
        return this;
    }

    private void showNetworks(WifiPolicy wifiPolicy) {
        try {
            List<String> SSIDList = wifiPolicy.getNetworkSSIDList();
            if (SSIDList != null) {
                for (int i = 0; i < SSIDList.size(); i++) {
                }
            }
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns the EnterpriseDeviceManager's policy unless the function is setAllowUserProfiles
     * (compared ignoring case) and the payload's transparency setting says to use Knox for this
     * call. In that case KnoxCompatibilityLayer's policy replaces it. Because && short-circuits,
     * the SafePayload cast is evaluated only for that function.
     */
    private WifiPolicy getWifiPolicy(EnterpriseDeviceManager enterpriseDeviceManager, String function) {
        WifiPolicy policy = enterpriseDeviceManager.getWifiPolicy();
        if (function.equalsIgnoreCase("setAllowUserProfiles") && (((SafePayload) getPayload()).getTransparency().isUseKnox(this))) {
            policy = KnoxCompatibilityLayer.getWifiPolicy(policy, getContext());
        }
        return policy;
    }

    /**
     * Takes the first saved network whose SSID equals the new one exactly, quotes included, and
     * treats a null saved list as empty. For example, if "Office" is saved with networkId 7, the
     * new configuration gets networkId 7 and goes to updateNetwork; with no match it goes to
     * addNetwork. A missing WifiManager records NoWifiDevice without throwing, while a negative
     * status throws and becomes a failure in execute.
     */
    private void upsert(WifiConfiguration wifiConfig) throws Exception {
        MDMDeviceInfo deviceInfo = new MDMDeviceInfo(getPayload().getContext());
        WifiManager wm = deviceInfo.getWifiManager();
        if (wm == null) {
            setFailure(ErrorTag.NoWifiDevice);
            return;
        }
        boolean update = false;
        int network_id = -1;
        List<WifiConfiguration> configured = wm.getConfiguredNetworks();
        if (configured == null) {
            configured = Collections.emptyList();
        }
        for (WifiConfiguration existing : configured) {
            if ((existing.SSID != null) && (existing.SSID.equals(wifiConfig.SSID))) {
                network_id = existing.networkId;
                update = true;
                break;
            }
        }
        if (update) {
            wifiConfig.networkId = network_id;
            int status = wm.updateNetwork(wifiConfig);
            if (status < 0) {
                throw new Exception("Not possible to create network:" + status);
            }
        } else {
            int status = wm.addNetwork(wifiConfig);
            if (status < 0) {
                throw new Exception("Not possible to create network:" + status);
            }
        }
        setSuccess(null);
    }

    private void fill_8021XPSecurityNetwork(WifiConfiguration wifiConfig) {
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        // The SSID is wrapped in double quotes, as WifiConfiguration requires for text values.
        // For example, ssid Office becomes "Office" with the quotes included.
        wifiConfig.SSID = "\"" + getS("ssid") + "\"";
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedPairwiseCiphers.set(1);
        wifiConfig.allowedPairwiseCiphers.set(2);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        // 802.1X signs in with the user's identity and password, not with a pre-shared key.
        wifiConfig.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
        // Identity and password come from the userIdentity and password arguments, the same keys
        // the Knox profile path reads.
        wifiConfig.enterpriseConfig.setIdentity(getS("userIdentity"));
        wifiConfig.enterpriseConfig.setPassword(getS("password"));
    }

    private void fillPSKSecurityNetwork(WifiConfiguration wifiConfig) {
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.SSID = "\"" + getS("ssid") + "\"";
        // Takes the passphrase from the password argument, not psk, and quotes it like the SSID.
        // The platform reads a quoted value as an ASCII passphrase, so secret123 is stored as
        // "secret123".
        wifiConfig.preSharedKey = "\"" + getS("password") + "\"";
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
    }

    private void fillWEPSecurityNetwork(WifiConfiguration wifiConfig) {
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.SSID = "\"" + getS("ssid") + "\"";
        // WEP uses key management NONE because its keys are static. The four keys go into wepKeys
        // as given, without the quotes added to the SSID.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfig.wepKeys[0] = getS("wepKey1");
        wifiConfig.wepKeys[1] = getS("wepKey2");
        wifiConfig.wepKeys[2] = getS("wepKey3");
        wifiConfig.wepKeys[3] = getS("wepKey4");
        // wepTxKeyIndex is a zero-based index into wepKeys, so wepKeyId 0 selects wepKey1 and 3
        // selects wepKey4.
        wifiConfig.wepTxKeyIndex = getI("wepKeyId");
    }

    /**
     * Describes an open network: key management NONE, no keys or passphrase, and the SSID quoted
     * as in the other fill methods.
     */
    private void fillWithNoSecurityNetwork(WifiConfiguration wifiConfig) {
        wifiConfig.SSID = "\"" + getS("ssid") + "\"";
        wifiConfig.hiddenSSID = false;
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
    }

    /**
     * Probes Knox by reading the allow-user-policy-changes setting and writing the same value
     * back, so the setting is left unchanged when both calls work. Any Throwable from getting the
     * policy or from either call means false. It is only called for setWifiProfile, so the
     * compatibility-layer replacement in getWifiPolicy never applies here.
     */
    private boolean isAvailableSAFE() {
        try {
            WifiPolicy wifiPolicy = getWifiPolicy(KNOX3.enterprise(), getFunction());
            wifiPolicy.setAllowUserPolicyChanges(wifiPolicy.getAllowUserPolicyChanges());
        } catch (Throwable t) {
            return false;
        }
        return true;
    }
}
