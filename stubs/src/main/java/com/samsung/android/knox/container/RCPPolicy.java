// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.container.RCPPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RCPPolicy {

    private final Map<String, Boolean> policies = new HashMap<>();

    public boolean setAllowChangeDataSyncPolicy(ArrayList<String> appNames, String property, boolean allow) {
        for (String app : appNames) {
            policies.put(app + "#" + property, allow);
        }
        return true;
    }
}
