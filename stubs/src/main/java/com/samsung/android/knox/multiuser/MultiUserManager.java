// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.multiuser.MultiUserManager on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.multiuser;

public class MultiUserManager {

    private boolean multipleUsers = true;

    public boolean allowMultipleUsers(boolean allow) {
        multipleUsers = allow;
        return true;
    }
}
