package com.norvivel.android.mdm.safeclient.base.tools;

import java.io.IOException;

/**
 * Base64 of the payloads the server and the activation codes carry: decoding skips line breaks
 * and whitespace, encoding writes one line.
 */
public class Base64 {

    public static byte[] decode(String s) throws IOException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad base64: " + e.getMessage(), e);
        }
    }

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
