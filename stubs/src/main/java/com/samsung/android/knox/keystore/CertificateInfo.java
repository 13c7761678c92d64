// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.keystore.CertificateInfo on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.keystore;

import java.security.cert.Certificate;

public class CertificateInfo {

    private final String alias;
    private final Certificate certificate;
    private final int keystore;
    private final boolean hasPrivateKey;
    private final boolean systemPreloaded;
    private boolean enabled = true;

    public CertificateInfo(String alias, Certificate certificate, int keystore, boolean hasPrivateKey, boolean systemPreloaded) {
        this.alias = alias;
        this.certificate = certificate;
        this.keystore = keystore;
        this.hasPrivateKey = hasPrivateKey;
        this.systemPreloaded = systemPreloaded;
    }

    public String getAlias() {
        return alias;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getHasPrivateKey() {
        return hasPrivateKey;
    }

    public int getKeystore() {
        return keystore;
    }

    public boolean getSystemPreloaded() {
        return systemPreloaded;
    }
}
