/*
 * Resolves a host name through InetAddress and returns the resulting textual address, or null when
 * resolution throws UnknownHostException.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostToIPConverter {

    public static String getIPFromHost(String hostName) {
        try {
            InetAddress inetAddress = InetAddress.getByName(hostName);
            return inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }
}
