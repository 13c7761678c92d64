// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.accounts.Account on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.accounts;

public class Account {

    public long id;
    public String emailAddress;
    public String userName;
    public String serverAddress;
    public String protocol;
}
