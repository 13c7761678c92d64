/*
 * Builds a JSON report of the certificates that the security policy returns from keystore 4, with
 * each one converted by CertificateHelper and tagged isIdentity. buildSecurityPolicy walks the
 * list and hands each entry to buildCertificate. That helper logs any conversion error and returns
 * null, so one bad certificate is skipped rather than ending the report. A certificate counts as a
 * CA, and so not an identity, when its key usage allows certificate signing or its basic
 * constraints mark it as a CA.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.security.cert.X509Certificate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class KnoxDeviceConfiguration {
    private static final String TAG = Constants.TAG_PREFFIX + "KNXD";

    /**
     * The result has the shape {"certificates":[...]}, and the array is empty when the keystore
     * list is null or empty. It throws if SecurityPolicy.singleton() or the keystore query throws.
     */
    public static JSONObject buildSecurityPolicy() throws Exception {
        SecurityPolicy policy = SecurityPolicy.singleton();
        JSONObject device = new JSONObject();
        JSONArray certificates = new JSONArray();

        List<CertificateInfo> caller = policy.getCertificatesFromKeystore(4);
        if( caller != null && !caller.isEmpty()) {
            for(CertificateInfo cert : caller) {
                X509Certificate x509Certificate = (X509Certificate) cert.getCertificate();
                JSONObject certToJson = buildCertificate(cert, x509Certificate, policy, true);
                if (certToJson != null) {
                    boolean isCA = false;
                    try {
                        // getKeyUsage returns null when the certificate has no key usage
                        // extension, which leaves isCA false; an error while reading it is only
                        // logged.
                        boolean[] keyUsages = x509Certificate.getKeyUsage();
                        if (keyUsages != null) {
                            // keyCertSign
                            isCA = keyUsages[5];
                        }
                    } catch (Throwable t) {
                        AppLog.w(TAG, t.getMessage());
                    }
                    // getBasicConstraints returns -1 for a non-CA certificate and the path length
                    // limit otherwise. Any other value therefore forces isCA true even without
                    // keyCertSign; for example, a CA with pathLen 0 returns 0 and gets isIdentity
                    // false.
                    int basicConstraints = x509Certificate.getBasicConstraints();
                    if (basicConstraints != -1) {
                        isCA = true;
                    }
                    // Written after the converter has run, so it replaces any isIdentity value the
                    // converter put in the object.
                    certToJson.put("isIdentity", !isCA);
                    certificates.put(certToJson);
                }
            }
        }
        device.put("certificates",certificates);
        return device;
    }

    /**
     * Logs any Throwable and returns null in its place; the caller skips null entries.
     */
    private static JSONObject buildCertificate(CertificateInfo crt, X509Certificate cert, SecurityPolicy policy, boolean filter) {
        try {
            return CertificateHelper.toJson(policy, crt, cert, filter);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        return null;
    }

}
