package com.norvivel.android.mdm.safeclient.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * NoSQLObject derives its AES keys from a seed: sr.setSeed(seed), then the key generator reads
 * the random bytes. That only works with a generator whose output is fixed by the seed, as the
 * old SHA1PRNG was; the platform generators of current Android ignore the seed. This one is a
 * SHA-1 generator of that kind: the state is the digest of the seeds given, and each block of
 * output is SHA-1(state, block number). Without a seed it seeds itself from the platform.
 */
public class LegacyCompatible {

    public static SecureRandom getSecureRandom() {
        return new SecureRandom(new Sha1Generator(), null) {
        };
    }

    private static class Sha1Generator extends SecureRandomSpi {
        private byte[] state;
        private long block;
        private byte[] output;
        private int used;

        @Override
        protected synchronized void engineSetSeed(byte[] seed) {
            MessageDigest sha1 = sha1();
            if (state != null) {
                sha1.update(state);
            }
            sha1.update(seed);
            state = sha1.digest();
            block = 0;
            output = null;
        }

        @Override
        protected synchronized void engineNextBytes(byte[] bytes) {
            if (state == null) {
                engineSetSeed(new SecureRandom().generateSeed(20));
            }
            for (int i = 0; i < bytes.length; i++) {
                if (output == null || used == output.length) {
                    MessageDigest sha1 = sha1();
                    sha1.update(state);
                    for (int b = 7; b >= 0; b--) {
                        sha1.update((byte) (block >>> (8 * b)));
                    }
                    block++;
                    output = sha1.digest();
                    used = 0;
                }
                bytes[i] = output[used++];
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return new SecureRandom().generateSeed(numBytes);
        }

        private static MessageDigest sha1() {
            try {
                return MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
