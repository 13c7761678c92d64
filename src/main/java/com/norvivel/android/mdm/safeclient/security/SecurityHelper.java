/*
 * Reversibly transforms strings by XOR-ing their bytes with a fixed key built from two constant
 * strings and Base64-encoding the result, repeated REPS times. The two public methods are
 * inverses: XOR with the same key undoes itself, and each round is peeled off in reverse order.
 * NoSQLObject uses the pair when storing and reloading its key.
 */
package com.norvivel.android.mdm.safeclient.security;

import android.util.Base64;

class SecurityHelper {

    private static final String source =  "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String target =  "Q9A8ZWS7XEDC6RFVT5GBY4HNU3J2MI1KO0LP";

    /**
     * Each round grows the text by Base64's 4*ceil(n/3) rule, so a 32-character hex string becomes
     * 44, 60, 80 characters and so on, reaching 824 after 11 rounds.
     */
    private static final int REPS = 11;

    private static String encode(String data, String keyString) {
        byte[] byteData = data.getBytes();
        byte[] key = keyString.getBytes();

        byte[] payload = xorWithKey(byteData, key);

        return Base64.encodeToString(payload, Base64.NO_WRAP);
    }

    private static String decode(String encodedData, String keyString) {
        byte[] b = Base64.decode(encodedData, Base64.NO_WRAP);
        byte[] k = keyString.getBytes();

        b = xorWithKey(b, k);

        return new String(b);
    }

    private static byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];

        for (int i = 0; i < a.length; i++) {
            // Key bytes repeat cyclically through i % key.length, and the output always has the
            // input's length.
            out[i] = (byte) (a[i] ^ key[i%key.length]);
        }
        return out;
    }

    private static String obfuscate(String data) {
        return encode(data, target + source);
    }

    private static String unobfuscate(String obfuscatedData) {
        String key = target + source;
        return decode(obfuscatedData, key);
    }


    public static String unobfuscateManyTimes(String data) {
        String j = data;
        // Uses the same number of rounds as the forward method, each removing one layer.
        for (int i=0;i <REPS; i++) {
            j = unobfuscate(j) ;
        }
        return j;
    }

    public static String obfuscateManyTimes(String data) {
        String j = data;
        for (int i=0;i <REPS; i++) {
            j = obfuscate(j);
        }
        return j;
    }
}
