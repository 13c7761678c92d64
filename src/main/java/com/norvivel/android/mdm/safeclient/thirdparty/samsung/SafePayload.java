package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The "samsung-mdm", "samsung-knox" and "samsung-safe" documents: the Knox container packages of
 * KnoxCompatibilityLayer, the Samsung device policies, then the generic packages. A package is
 * named after its Knox policy, with or without the old "android.app.enterprise." prefix
 * (e.g. "RestrictionPolicy" or "android.app.enterprise.ApplicationPolicy").
 */
public class SafePayload extends Payload {

    private static final String LEGACY_PREFIX = "android.app.enterprise.";
    private KNOXTransparency transparency;

    public SafePayload(Context context, JSONObject tasks, MDMWrapper wrapper) {
        super(context, tasks, wrapper);
    }

    /**
     * Whether calls go to the Knox container or to the device, from the stored mode; read once
     * per document.
     */
    public synchronized KNOXTransparency getTransparency() {
        if (transparency == null) {
            transparency = KNOXTransparency.gather(ThreadSafeEncryptedNoSQLStorage.getInstance(), getContext());
        }
        return transparency;
    }

    @Override
    protected Call process(JSONObject resultAsObject, String packageName, String function, JSONObject parms)
            throws Exception {
        setCurrentPackage(packageName);
        Call knox = KnoxCompatibilityLayer.process(this, resultAsObject, packageName, function, parms);
        if (knox != null) {
            return knox;
        }
        String name = packageName;
        if (name.toLowerCase(Locale.ROOT).startsWith(LEGACY_PREFIX)) {
            name = name.substring(LEGACY_PREFIX.length());
        }
        switch (name.toLowerCase(Locale.ROOT)) {
            case "restrictionpolicy":
                return new CallRestrictionPolicy(this, resultAsObject, function, parms).execute();
            case "wifipolicy":
                return new CallWifiPolicy(this, resultAsObject, function, parms).execute();
            case "vpnpolicy":
                return new CallVpnPolicy(this, resultAsObject, function, parms).execute();
            case "emailpolicy":
            case "emailaccountpolicy":
                return new CallEmailPolicy(this, resultAsObject, function, parms).execute();
            case "exchangeaccountpolicy":
                return new CallExchangeAccountPolicy(this, resultAsObject, function, parms).execute();
            case "firewall":
            case "firewallpolicy":
                return new CallFirewallPolicy(this, resultAsObject, function, parms).execute();
            case "kioskmode":
                return new CallKioskMode(this, resultAsObject, function, parms).execute();
            case "phonerestrictionpolicy":
                return new CallPhoneRestrictionPolicy(this, resultAsObject, function, parms).execute();
            case "roamingpolicy":
                return new CallRoamingPolicy(this, resultAsObject, function, parms).execute();
            case "locationpolicy":
                return new CallLocationPolicy(this, resultAsObject, function, parms).execute();
            case "miscpolicy":
                return new CallMiscPolicy(this, resultAsObject, function, parms).execute();
            case "passwordpolicy":
                return new CallPasswordPolicy(this, resultAsObject, function, parms).execute();
            case "lockscreenoverlay":
            case "screenlockoverlay":
                return new CallScreenLockOverlay(this, resultAsObject, function, parms).execute();
            case "rcppolicy":
                return new CallRCPPolicy(this, resultAsObject, function, parms).execute();
            case "datetimepolicy":
                return new CallKnoxTimeProtocol(this, resultAsObject, function, parms).execute();
            case "logmanager":
                return new CallLogManager(this, resultAsObject, function, parms).execute();
            case "securitypolicy":
                return new CallSecurityPolicy(this, resultAsObject, function, parms).execute();
            case "applicationpolicy":
                return new CallKnoxContainerApplicationPolicy(this, resultAsObject, function, parms).execute();
            default:
                return super.process(resultAsObject, packageName, function, parms);
        }
    }
}
