/*
 * Deletes every certificate whose alias matches the given one, ignoring case, from two keystores
 * searched in a fixed order.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;

import java.util.List;

@SuppressWarnings("JavadocReference")
class KnoxCertificateHelper {
    private final static String TAG = com.norvivel.android.mdm.safeclient.base.Constants.TAG_PREFFIX + "KCH";

    /**
     * callSecurityPolicy is not used, and the result is true whether or not anything matched.
     * Stores that return a null or empty list are skipped, and every match in each store is
     * deleted, so duplicates are all removed.
     */
    public static boolean removeCertificate(CallSecurityPolicy callSecurityPolicy, String alias, SecurityPolicy securityPolicy) {

        // Keystores searched for the alias
        int keyStores[] = new int[]{4, 1};

        for (int keyStore: keyStores) {
            AppLog.i(TAG, "Keystore:" + keyStore);
            List<CertificateInfo> keyStoreCertificates = securityPolicy.getCertificatesFromKeystore(keyStore);
            if (keyStoreCertificates == null || keyStoreCertificates.isEmpty()) {
                continue;
            }
            for (CertificateInfo ci: keyStoreCertificates) {
                if (StringHelper.equalsIgnoreCase(alias, ci.getAlias())) {
                    AppLog.i(TAG, "found");
                    securityPolicy.deleteCertificateFromKeystore(ci, keyStore);
                }
            }
        }


        return true;
    }
}
