// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.restriction.AdvancedRestrictionPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

public class AdvancedRestrictionPolicy {

    private final Map<String, Boolean> state = new HashMap<>();

    private boolean set(String key, boolean value) {
        state.put(key, value);
        return true;
    }

    public boolean allowBLE(boolean value) {
        return set("ble", value);
    }

    public boolean allowFirmwareAutoUpdate(boolean value) {
        return set("firmwareAutoUpdate", value);
    }

    public boolean allowLocalContactStorage(boolean value) {
        return set("localContactStorage", value);
    }

    public boolean allowOnlySecureConnections(boolean value) {
        return set("onlySecureConnections", value);
    }

    public boolean allowRemoteControl(boolean value) {
        return set("remoteControl", value);
    }

    public boolean allowUserSetAlwaysOn(boolean value) {
        return set("userSetAlwaysOn", value);
    }

    public boolean allowWifiScanning(boolean value) {
        return set("wifiScanning", value);
    }

    public boolean enableODETrustedBootVerification(boolean value) {
        return set("odeTrustedBootVerification", value);
    }

    public boolean setCCMode(boolean value) {
        return set("ccMode", value);
    }

}
