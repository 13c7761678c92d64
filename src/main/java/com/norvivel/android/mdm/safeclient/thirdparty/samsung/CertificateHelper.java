/*
 * Turns a certificate and its Knox CertificateInfo into a JSON description, computes a SHA-1
 * thumbprint, and keeps CA certificate strings in encrypted storage. toJson lets
 * SafeCompatibilityLayer fill its fields first. It then adds the type, the GMT validity dates, the
 * subject and issuer with CN values picked out by getValByAttributeTypeFromDN, and the thumbprint
 * from getThumbPrint.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CertificateHelper {
    private static final String TAG = Constants.TAG_PREFFIX+"CH";

    /**
     * Splits the name on every comma and returns the trimmed text after the first '=' of the first
     * part containing attrType, or an empty string if no part does. For CN=SampleName, L=Town it
     * returns SampleName. A value that itself contains a comma is cut at that comma.
     */
    public static String getValByAttributeTypeFromDN(String dn, String attrType) {
        String[] dns = dn.split(",");
        String val = "";
        String sla;
        for (String s : dns) {
            if (s.contains(attrType) == true) {
                sla = s.trim().split("=", -1)[1];
                if (sla != null) {
                    val = sla.trim();
                    break;
                }
            }
        }
        return val;
    }

    public static String getThumbPrint(X509Certificate cert)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        // The digest runs over the DER encoding, and hexify turns its 20 bytes into 40 lowercase
        // hex characters.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(cert.getEncoded());
        return hexify(md.digest());
    }

    private static String hexify(byte bytes[]) {

        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        StringBuilder buf = new StringBuilder(bytes.length * 2);

        for (byte aByte : bytes) {
            // The masks drop sign extension, so byte -1 (0xFF) gives f and then f, high nibble
            // first.
            buf.append(hexDigits[(aByte & 0xf0) >> 4]);
            buf.append(hexDigits[(aByte & 0x0f)]);
        }

        return buf.toString();
    }

    public static JSONObject toJson(SecurityPolicy securityPolicy, CertificateInfo certificateInfo, X509Certificate f_cert, boolean useSafe) {
        JSONObject json = new JSONObject();
        // On any failure the error is logged and the JSON built so far is returned, so callers may
        // get an object missing later keys.
        try {
            SafeCompatibilityLayer.certificateToJson(json, certificateInfo, securityPolicy, useSafe);
            json.put("type", f_cert.getType());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Dates are formatted in GMT so the strings do not depend on the device time zone.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            long l_time = 0;
            l_time = f_cert.getNotAfter().getTime();
            json.put("validTo", sdf.format(new Date(l_time)));
            l_time = f_cert.getNotBefore().getTime();
            json.put("validFrom", sdf.format(new Date(l_time)));
            if (f_cert.getSubjectDN() != null) {
                json.put("subject", f_cert.getSubjectDN().getName());
                // CN=SampleName, L=SampleNameName, C=US, ST=California
                json.put("subjectCN", getValByAttributeTypeFromDN(f_cert.getSubjectDN().getName(), "CN="));
            }
            if (f_cert.getIssuerDN() != null) {
                json.put("issuer", f_cert.getIssuerDN().getName());
                json.put("issuerCN", getValByAttributeTypeFromDN(f_cert.getIssuerDN().getName(), "CN="));
            }
            json.put("hash", CertificateHelper.getThumbPrint(f_cert));
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
        }
        return json;
    }


    /**
     * Both methods use the key ca_cert. plus the name, so storeCA("root", v) is read back by
     * loadCA("root"). loadCA passes null as the default for a key that was never stored.
     */
    public static void storeCA(String topic, String value) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString("ca_cert."+topic, value);
    }

    public static String loadCA(String caCertName) {
        return ThreadSafeEncryptedNoSQLStorage.getInstance().getString("ca_cert."+caCertName,null);

    }

}
