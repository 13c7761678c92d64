/*
 * Splits a string on a single separator character.
 */
package com.norvivel.android.mdm.safeclient.base.tools;

import java.util.ArrayList;

public final class StringTools {

    public static ArrayList<String> split(String s, char sep) {
        return split(s, sep, -1);
    }

    /**
     * Empty fields between separators are kept, but a trailing empty field is dropped, and an
     * empty string gives an empty list. If blankElements is above zero, the list is padded with ""
     * up to that size. Example: split("a;;b;", ';', 5) gives [a, "", b, "", ""].
     */
    public static ArrayList<String> split(String s, char sep, int blankElements) {
        StringBuilder p = new StringBuilder();
        ArrayList<String> r = new ArrayList<>();

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                r.add(p.toString());
                p.setLength(0);
            } else {
                p.append(s.charAt(i));
            }
        }

        if (p.length() > 0) {
            r.add(p.toString());
        }

        if (blankElements > 0) {

            while (r.size() < blankElements) {
                r.add("");
            }
        }

        return r;
    }


}
