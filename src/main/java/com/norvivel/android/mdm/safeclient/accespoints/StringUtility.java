package com.norvivel.android.mdm.safeclient.accespoints;

/**
 * Splits a string on a delimeter string.
 * 
 * The typical use is to split up an input String and load it to an array.
 * Unlike the Java String functions Delimeters do not use regular expressions.
 */
public class StringUtility {
    /**
     * Split String on a delimeter string.
     * 
     * @param input
     *            Input String to split.
     * @param delimeter
     *            Demlimeter String to split on.
     * 
     * @return An array containing the Strings in input split on delimeter.
     */
    public static String[] split(String input, String delimeter) {
        if (input == null)
            throw new IllegalArgumentException("Input string cannot be null.");
        if (delimeter.length() == 0)
            throw new IllegalArgumentException("Delimeter cannot be null or empty.");

        //Ignore leading delimeter
        if (input.startsWith(delimeter))
            input = input.substring((delimeter.length()));

        //Need to ensure last character is a delimeter
        if (!input.endsWith(delimeter))
            input += delimeter;

        //Count up number of delimeters
        int total = 0, index = 0, oldIndex = 0;

        // The first pass only counts pieces so the array can be sized. Example: ",a,,b" becomes
        // "a,,b," and yields {"a", "", "b"}. Empty input yields one empty string.
        while ((index = input.indexOf(delimeter, index)) != -1) {
            total++;
            oldIndex = index + delimeter.length();
            index = oldIndex;
        }

        //Positioning
        index = 0;
        oldIndex = 0;

        //Delimeter indexes
        String[] output = new String[total];
        total = 0;

        // Empty pieces between adjacent delimiters are kept.
        while ((index = input.indexOf(delimeter, index)) != -1) {
            output[total++] = input.substring(oldIndex, index);
            oldIndex = index + delimeter.length();
            index = oldIndex;
        }

        return output;
    }
}
