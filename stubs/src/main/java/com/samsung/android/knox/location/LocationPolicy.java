// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.location.LocationPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationPolicy {

    private final Map<String, Boolean> providers = new LinkedHashMap<>();
    private boolean gpsStateChangeAllowed = true;
    private boolean gpsOn = true;

    public LocationPolicy() {
        providers.put("gps", true);
        providers.put("network", true);
        providers.put("passive", true);
    }

    public List<String> getAllLocationProviders() {
        return new ArrayList<>(providers.keySet());
    }

    public boolean setGPSStateChangeAllowed(boolean allow) {
        gpsStateChangeAllowed = allow;
        return true;
    }

    public boolean setLocationProviderState(String provider, boolean enable) {
        if (!providers.containsKey(provider)) {
            return false;
        }
        providers.put(provider, enable);
        return true;
    }

    public boolean startGPS(boolean start) {
        gpsOn = start;
        providers.put("gps", start);
        return true;
    }
}
