// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.AppIdentity on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox;

public class AppIdentity {

    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return packageName;
    }
}
