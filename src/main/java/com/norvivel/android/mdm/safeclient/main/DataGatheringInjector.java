/*
 * Accumulates a text log of field values, one " - [key] = value" line each, adding the previous
 * value when one is given. Keys equal to "device_configurations" in any letter case are skipped,
 * and toString returns the text built so far.
 */
package com.norvivel.android.mdm.safeclient.main;

public class DataGatheringInjector {

    private final StringBuilder buf = new StringBuilder();

    public void addField(String key, String value, Object prevValue) {
        if (key.equalsIgnoreCase("device_configurations")) {
            return;
        }

        if (prevValue != null) {
            buf
                    .append(" - [").append(key).append("] = [ changed = ").append(prevValue).append(" ] = ").append(value)
                    .append("\n");
        } else {
            buf.append(" - [").append(key).append("] = ").append(value).append("\n");
        }
    }

    @Override
    public String toString() {
        return buf.toString();
    }
}
