/*
 * Each method reads vpnProvider, profileName and, where needed, packageList from the
 * CallVpnPolicy. It gets the generic VPN policy for the current container, calls the matching Knox
 * operation and passes the returned code to cv.mustBeZero.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung.knox;

import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.CallVpnPolicy;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

public class KnoxPerAppVpnController {

    public static void addContainerPackagesToVpn (CallVpnPolicy cv)
    {
        // The container id selects the policy and is also passed again as the target container of
        // the call.
        GenericVpnPolicy p = KNOX3.manager().getGenericVpnPolicy(cv.getS("vpnProvider")
                           , KNOX3.getContainerId());
        cv.mustBeZero(p.addContainerPackagesToVpn(KNOX3.getContainerId(),
              cv.getSimpleArray("packageList"), cv.getS("profileName")));
    }
    public static void removeContainerPackagesFromVpn (CallVpnPolicy cv)
    {
        GenericVpnPolicy p = KNOX3.manager().getGenericVpnPolicy(cv.getS("vpnProvider")
                , KNOX3.getContainerId());
        cv.mustBeZero(p.removeContainerPackagesFromVpn(KNOX3.getContainerId(),
                cv.getSimpleArray("packageList"), cv.getS("profileName")));
    }
    public static void removeAllContainerPackagesFromVpn (CallVpnPolicy cv)
    {
        GenericVpnPolicy p = KNOX3.manager().getGenericVpnPolicy(cv.getS("vpnProvider")
                , KNOX3.getContainerId());
        // Affects every package of the profile in this container, so no packageList is read.
        cv.mustBeZero(p.removeAllContainerPackagesFromVpn(KNOX3.getContainerId(),
                cv.getS("profileName")));
    }
}
