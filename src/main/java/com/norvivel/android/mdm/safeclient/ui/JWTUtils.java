/*
 * Returns a JWT's payload segment as UTF-8 text, base64url-decoded after splitting on dots.
 */
package com.norvivel.android.mdm.safeclient.ui;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JWTUtils {
    /**
     * Fewer than two segments or invalid base64url both surface as a RuntimeException wrapping the
     * cause.
     */
    public static String getDecodedJwt(String jwt) {
        String[] parts = jwt.split("[.]");
        try {
            String header = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return payload;
        } catch (Exception e) {
            throw new RuntimeException("Couldnt decode jwt", e);
        }
    }
}
