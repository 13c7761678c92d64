// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.dex.DexManager on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.dex;

public class DexManager {

    private boolean dexDisabled;

    public boolean setDexDisabled(boolean disable) {
        dexDisabled = disable;
        return true;
    }
}
