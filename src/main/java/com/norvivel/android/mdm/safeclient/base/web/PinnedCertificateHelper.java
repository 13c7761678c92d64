/*
 * Builds HTTPS connections pinned to a certificate kept in encrypted storage. On the first call,
 * when storage has no value, the certificate is read from a bundled raw resource, Base64-decoded,
 * decrypted by EncryptionTools and cached under the given key, so later calls skip the resource.
 * build throws CertificateException when no certificate can be obtained.
 */
package com.norvivel.android.mdm.safeclient.base.web;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.Base64;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.security.pinning.EncryptionTools;
import com.norvivel.android.mdm.safeclient.security.pinning.PinningHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

class PinnedCertificateHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "PCH";

    /**
     * Any failure while reading, decoding or decrypting is logged and leaves temp null, so nothing
     * is cached and the resource is tried again on the next call.
     */
    private static String getCertificate(ThreadSafeEncryptedNoSQLStorage storage, String key)
    {
        String temp = storage.getString(key, null);
        if (temp==null) {
            try (InputStream pkcs8_certificate = ApplicationContext.getContext().getResources().openRawResource(R.raw.security)) {
                // available() is taken as the full resource length, and a short read is only
                // logged.
                int size = pkcs8_certificate.available();
                byte[] buffer_encrypted = new byte[size];
                if (pkcs8_certificate.read(buffer_encrypted) != size)
                    AppLog.w(TAG, "not all the bytes were read");

                String b64_certificate = new String(buffer_encrypted);

                byte[] pkcs8_unencrypted = Base64.decode(b64_certificate);
                temp = new String(EncryptionTools.decrypt(pkcs8_unencrypted));

            } catch (Exception ex) {
                AppLog.e(TAG, ex.getMessage(), ex);
            }
            if (temp != null) {
                storage.setString(key, temp);
            }
        }
        return temp;

    }
    public static HttpURLConnection build(URL url) throws CertificateException, KeyStoreException, IOException {

        // Looks the certificate up under the Security2 storage name.
        String certificate = getCertificate(ThreadSafeEncryptedNoSQLStorage.getInstance(),  SharedStorageUID.Names.Security2.toString());
        if (certificate == null)
        {
            throw new CertificateException("Invalid pinning certificate: empty");
        }

        return PinningHelper.getPinnedHttpsURLConnection(url, certificate);
    }
}
