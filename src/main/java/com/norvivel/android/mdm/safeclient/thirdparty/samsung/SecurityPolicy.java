package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * The certificates the client installed in the Samsung keystores. A keystore is one bit of the
 * storage masks the callers pass: 1 default, 2 Wi-Fi, 4 VPN and apps.
 */
public class SecurityPolicy {
    private static final String TAG = Constants.TAG_PREFFIX + "SECP";
    private static final int[] KEYSTORES = {1, 2, 4};
    /** Credential storage status: 1 unlocked, 2 locked. */
    private static final int UNLOCKED = 1;
    private static final SecurityPolicy instance = new SecurityPolicy();

    private final List<CertificateInfo> certificates = new ArrayList<>();
    private int credentialStorageStatus = UNLOCKED;

    public static SecurityPolicy singleton() {
        return instance;
    }

    /**
     * Into the default keystore.
     */
    public boolean installCertificate(String type, byte[] data, String alias, String password) {
        return installCertificateToKeystore(type, data, alias, password, 1);
    }

    /**
     * type "PKCS12" (with its private key) or any other for a plain X.509 certificate. An alias
     * already in a keystore is replaced there. False when the data cannot be read.
     */
    public synchronized boolean installCertificateToKeystore(String type, byte[] data, String alias, String password, int storage) {
        Certificate certificate;
        boolean hasPrivateKey = false;
        try {
            if ("PKCS12".equalsIgnoreCase(type)) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
                Enumeration<String> aliases = store.aliases();
                if (!aliases.hasMoreElements()) {
                    return false;
                }
                String entry = aliases.nextElement();
                certificate = store.getCertificate(entry);
                hasPrivateKey = store.isKeyEntry(entry);
            } else {
                certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
            }
        } catch (Exception ex) {
            AppLog.w(TAG, "cannot read certificate " + alias + ": " + ex.getMessage());
            return false;
        }
        for (int keystore : KEYSTORES) {
            if ((storage & keystore) != 0) {
                remove(alias, keystore);
                certificates.add(new CertificateInfo(alias, certificate, keystore, hasPrivateKey, false));
            }
        }
        return true;
    }

    public synchronized List<CertificateInfo> getCertificatesFromKeystore(int storage) {
        List<CertificateInfo> found = new ArrayList<>();
        for (CertificateInfo info : certificates) {
            if ((storage & info.getKeystore()) != 0) {
                found.add(info);
            }
        }
        return found;
    }

    public synchronized void deleteCertificateFromKeystore(CertificateInfo certificate, int storage) {
        for (int keystore : KEYSTORES) {
            if ((storage & keystore) != 0) {
                remove(certificate.getAlias(), keystore);
            }
        }
    }

    public synchronized int getCredentialStorageStatus() {
        return credentialStorageStatus;
    }

    public synchronized boolean unlockCredentialStorage(String password) {
        credentialStorageStatus = UNLOCKED;
        return true;
    }

    private void remove(String alias, int keystore) {
        Iterator<CertificateInfo> i = certificates.iterator();
        while (i.hasNext()) {
            CertificateInfo info = i.next();
            if (info.getKeystore() == keystore && (alias == null ? info.getAlias() == null : alias.equals(info.getAlias()))) {
                i.remove();
            }
        }
    }
}
