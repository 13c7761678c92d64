/*
 * Parses one vCard content line into its parameters and its values, using a state machine over the
 * characters. The property name is skipped, parameters after ';' are read up to ':', and
 * everything after ':' is split into values on ';'.
 */
package com.norvivel.android.mdm.safeclient.base.tools;

import java.util.ArrayList;
import java.util.HashMap;

public class VCardFormatterLine {
    /**
     * Maps each parameter name to its values. A parameter without '=' is filed under "TYPE", and
     * repeated names are merged into one list.
     */
    public final HashMap<String, ArrayList<String>> types = new HashMap<>();
    public final ArrayList<String> values = new ArrayList<>();

    public VCardFormatterLine(String line) {
        this(line, -1);
    }
    /**
     * Example: "TEL;TYPE=HOME,VOICE:123;456" gives types {TYPE=[HOME, VOICE]} and values [123,
     * 456], while "TEL;PREF:1" files PREF under TYPE. minimumSize pads values with "" only when at
     * least one character followed the ':'.
     */
    public VCardFormatterLine(String line, int minimumSize) {

        int index = 0;
        StringBuilder setQ = new StringBuilder();
        final int statNamePart = 0;
        final int statNameTypePart = 1;
        final int statNameTypeValuePart = 2;

        int elementP = 0;
        final String GENERAL_TYPE = "TYPE";
        String type = "";
        ArrayList<String> types1 = new ArrayList<>();
        // values are only collected once at least one character after ':' was read
        boolean valueSeen = false;

        while (index < line.length()) {

            char c = line.charAt(index);

            switch (elementP) {
                case statNamePart: {
                    // The first ':' jumps straight to the values, and the first ';' opens the
                    // parameters.
                    if (c == ':' || c == ';') {
                        if (c == ':') { // no type!
                            elementP = statNameTypeValuePart;
                        } else
                            elementP = statNameTypePart;

                        setQ = new StringBuilder();
                        type = "";
                    }
                    break;
                }
                case statNameTypePart: {
                    if (c == ':' || c == ';') {

                        if (type.length() == 0) {
                            type = GENERAL_TYPE;
                        }

                        if (this.types.get(type) != null) {
                            ArrayList<String> existing = this.types.get(type);
                            existing.addAll(types1);
                            types1 = existing;
                        }
                        types1.add(setQ.toString());
                        this.types.put(type, types1);
                        types1 = new ArrayList<>();

                        if (c == ':') { // done!
                            elementP = statNameTypeValuePart;
                        } else
                            elementP = statNameTypePart;

                        type = "";
                        setQ = new StringBuilder();
                    } else if (type.length() == 0 && c == '=') {
                        type = setQ.toString();
                        setQ = new StringBuilder();
                    } else if (c == ',') {

                        types1.add(setQ.toString());
                        setQ = new StringBuilder();
                    } else {
                        setQ.append(c);
                    }
                    break;
                }
                case statNameTypeValuePart: {
                    valueSeen = true;
                    // A backslash followed by ';' becomes a literal ';', and both characters are
                    // consumed. Any other backslash is copied as is.
                    if (c == '\\') {
                        int next = index + 1;
                        if (next < line.length() && line.charAt(next) == ';') {
                            // escaped separator is kept as text
                            setQ.append(';');
                            index = next;
                            break;
                        }
                    }

                    // Each ';' closes a value, so empty middle fields are kept, but no empty value
                    // is added after a trailing ';'.
                    if (c == ';') {

                        values.add(setQ.toString());
                        setQ = new StringBuilder();
                    } else
                        setQ.append(c);

                    break;
                }
            }


            index++;
        }

        if (valueSeen) {
            if (setQ.length() > 0) {
                values.add(setQ.toString());
            }

            if (minimumSize>0) {
                while (values.size() < minimumSize) {
                    this.values.add("");
                }
            }
        }
    }
}
