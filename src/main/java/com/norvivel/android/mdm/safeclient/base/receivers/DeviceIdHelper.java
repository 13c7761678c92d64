/*
 * Supplies device identifiers. getSerial tries MDMWrapper's serial number, then the SAFE serial
 * number, then the device id. hash turns any id into a short lowercase hex string taken from its
 * MD5 digest.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdHelper {

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 hex characters. An
     * empty string comes back only when MD5 is unavailable.
     */
    private static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF keeps negative bytes positive, and the padding makes each byte
                // exactly two characters. For example, byte -1 gives "ff", and byte 10 gives "a",
                // which is padded to "0a".
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String hash(String id) {
		if (id == null) return "";
		String md5 = md5(id);
		// Keeps the first 16 hex characters, which are 64 bits of the digest. A null id yields an
		// empty string instead.
		return md5.substring(0, 16).toLowerCase();
	}

    public static String getSerial() {
        String base = MDMWrapper.getSerialNumber();
        if (StringHelper.isEmpty(base)) {
           base = SAFE.getSerialNumber(ApplicationContext.getContext());
            if (StringHelper.isEmpty(base)) {
                base = MDMWrapper.getDeviceId();
            }
        }
        // Falls back to the device id again when every source came back empty.
        return (StringHelper.isEmpty(base) ? MDMWrapper.getDeviceId():base);
    }
}
