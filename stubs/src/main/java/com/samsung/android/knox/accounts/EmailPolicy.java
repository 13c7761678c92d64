// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.accounts.EmailPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.accounts;

import java.util.HashMap;
import java.util.Map;

public class EmailPolicy {

    private final Map<String, Boolean> forwarding = new HashMap<>();

    public boolean getAllowEmailForwarding(String emailAddress) {
        Boolean allowed = forwarding.get(emailAddress);
        return allowed == null || allowed;
    }

    public boolean setAllowEmailForwarding(String emailAddress, boolean allow) {
        forwarding.put(emailAddress, allow);
        return true;
    }
}
