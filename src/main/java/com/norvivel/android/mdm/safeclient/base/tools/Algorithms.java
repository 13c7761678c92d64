package com.norvivel.android.mdm.safeclient.base.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Algorithms {

    public static byte[] ConvertToUTF8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lower-case hex MD5 of the whole array.
     */
    public static String generateHashMD5(byte[] data) throws NoSuchAlgorithmException {
        return generateHashMD5(data, data.length);
    }

    /**
     * Lower-case hex MD5 of the first length bytes only.
     */
    public static String generateHashMD5(byte[] data, int length) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(data, 0, length);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Locale-independent lower case, so a language code maps the same way on every device.
     */
    public static String toLowerCase(String s) {
        return s.toLowerCase(Locale.US);
    }
}
