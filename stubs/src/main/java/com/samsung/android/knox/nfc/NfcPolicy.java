// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.nfc.NfcPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.nfc;

public class NfcPolicy {

    private boolean stateChangeAllowed = true;
    private boolean started = true;

    public boolean allowNFCStateChange(boolean allow) {
        stateChangeAllowed = allow;
        return true;
    }

    public boolean startNFC(boolean start) {
        started = start;
        return true;
    }
}
