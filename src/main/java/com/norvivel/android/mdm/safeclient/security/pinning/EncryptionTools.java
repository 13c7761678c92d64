package com.norvivel.android.mdm.safeclient.security.pinning;

import java.security.GeneralSecurityException;

/**
 * Would decrypt the pinning certificate kept in R.raw.security. The key and the scheme are hidden
 * by the product and are not part of this source tree, so nothing is decrypted here: the call
 * fails and PinnedCertificateHelper ends in its own CertificateException.
 */
public class EncryptionTools {

    public static byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
        throw new GeneralSecurityException("The pinning certificate key is not available in this build");
    }
}
