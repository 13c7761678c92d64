// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.custom.ProKioskManager on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.custom;

public class ProKioskManager {

    private boolean volumeKeyApp;

    /** 0 on success. */
    public int setVolumeKeyAppState(boolean enable) {
        volumeKeyApp = enable;
        return 0;
    }
}
