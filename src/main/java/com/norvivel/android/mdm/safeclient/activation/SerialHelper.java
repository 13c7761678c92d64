/*
 * Normalizes a device serial to the empty string when it is null, one character long, "unknown" or
 * "unknown/p" in any case, or when every character from index 2 onward matches the first; so
 * "0000" gives "" while "0012" is returned.
 */
package com.norvivel.android.mdm.safeclient.activation;

class SerialHelper {

    public static String fix(String serial) {
        if (serial != null) {
            if (serial.length() > 1) {
                if (serial.equalsIgnoreCase("unknown")
                    ||
                    serial.equalsIgnoreCase("unknown/p"))
                {
                    return "";
                }
                for (int i = 2; i < serial.length(); i++) {
                    if (serial.charAt(0) != serial.charAt(i)) {
                        return serial;
                    }
                }
            }
            return "";
        }
        return "";
    }
}
