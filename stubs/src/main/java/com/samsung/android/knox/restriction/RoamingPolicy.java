// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.restriction.RoamingPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.restriction;

public class RoamingPolicy {

    private boolean roamingData = true;
    private boolean roamingPush = true;
    private boolean roamingSync = true;
    private boolean roamingVoiceCalls = true;

    public void setRoamingData(boolean enable) {
        roamingData = enable;
    }

    public void setRoamingPush(boolean enable) {
        roamingPush = enable;
    }

    public void setRoamingSync(boolean enable) {
        roamingSync = enable;
    }

    public void setRoamingVoiceCalls(boolean enable) {
        roamingVoiceCalls = enable;
    }

    public boolean isRoamingDataEnabled() {
        return roamingData;
    }

    public boolean isRoamingPushEnabled() {
        return roamingPush;
    }

    public boolean isRoamingSyncEnabled() {
        return roamingSync;
    }

    public boolean isRoamingVoiceCallsEnabled() {
        return roamingVoiceCalls;
    }
}
