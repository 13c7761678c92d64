// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.EnterpriseKnoxManager on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

import java.util.HashMap;
import java.util.Map;

public class EnterpriseKnoxManager {

    private static EnterpriseKnoxManager instance;

    private final AdvancedRestrictionPolicy advancedRestrictionPolicy = new AdvancedRestrictionPolicy();
    private final EnterpriseBillingPolicy enterpriseBillingPolicy = new EnterpriseBillingPolicy();
    private final Map<String, GenericVpnPolicy> vpnPolicies = new HashMap<>();

    public static synchronized EnterpriseKnoxManager getInstance(Context context) {
        EnterpriseDeviceManager.requireSamsung("com/samsung/android/knox/EnterpriseKnoxManager");
        if (instance == null) {
            instance = new EnterpriseKnoxManager();
        }
        return instance;
    }

    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() {
        return advancedRestrictionPolicy;
    }

    public EnterpriseBillingPolicy getEnterpriseBillingPolicy() {
        return enterpriseBillingPolicy;
    }

    /** One policy per VPN provider package and container. */
    public synchronized GenericVpnPolicy getGenericVpnPolicy(String vpnPackage, int containerId) {
        String key = vpnPackage + "#" + containerId;
        GenericVpnPolicy policy = vpnPolicies.get(key);
        if (policy == null) {
            policy = new GenericVpnPolicy();
            vpnPolicies.put(key, policy);
        }
        return policy;
    }

    /**
     * Null when no container of that id exists. The stand-in device has no container: nothing in
     * the project creates one (its createContainer answers NoSuchMethodError).
     */
    public KnoxContainerManager getKnoxContainerManager(int containerId) {
        return null;
    }
}
