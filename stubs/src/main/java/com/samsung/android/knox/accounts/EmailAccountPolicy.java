// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.accounts.EmailAccountPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.accounts;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class EmailAccountPolicy {

    private final Map<Long, EmailAccount> accounts = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> settings = new HashMap<>();
    private long nextId = 1;
    private long defaultAccount = -1;

    /** The new account's id, or -1 when the account has no address. */
    public synchronized long addNewAccount(EmailAccount account) {
        if (account == null || account.emailAddress == null || account.emailAddress.isEmpty()) {
            return -1;
        }
        long id = nextId++;
        accounts.put(id, account);
        return id;
    }

    public synchronized boolean deleteAccount(long id) {
        settings.remove(id);
        return accounts.remove(id) != null;
    }

    public synchronized Account getAccountDetails(long id) {
        EmailAccount account = accounts.get(id);
        return account == null ? null : toAccount(id, account);
    }

    /** Looks an account up by incoming login, server and protocol; -1 when there is none. */
    public synchronized long getAccountId(String login, String serverAddress, String protocol) {
        for (Map.Entry<Long, EmailAccount> e : accounts.entrySet()) {
            EmailAccount a = e.getValue();
            if (equal(a.incomingServerLogin, login) && equal(a.incomingServerAddress, serverAddress)
                    && (protocol == null || protocol.equalsIgnoreCase(a.incomingProtocol))) {
                return e.getKey();
            }
        }
        return -1;
    }

    public synchronized Account[] getAllEmailAccounts() {
        Account[] all = new Account[accounts.size()];
        int i = 0;
        for (Map.Entry<Long, EmailAccount> e : accounts.entrySet()) {
            all[i++] = toAccount(e.getKey(), e.getValue());
        }
        return all;
    }

    public void sendAccountsChangedBroadcast() {
    }

    public synchronized boolean setAsDefaultAccount(long id) {
        if (!accounts.containsKey(id)) {
            return false;
        }
        defaultAccount = id;
        return true;
    }

    public synchronized long setInComingServerAddress(String address, long id) {
        return store(id, "incomingServerAddress", address) ? id : -1;
    }

    public synchronized long setOutGoingServerAddress(String address, long id) {
        return store(id, "outgoingServerAddress", address) ? id : -1;
    }

    public synchronized boolean setAccountName(String value, long id) {
        return store(id, "accountName", value);
    }

    public synchronized boolean setAlwaysVibrateOnEmailNotification(boolean value, long id) {
        return store(id, "alwaysVibrate", value);
    }

    public synchronized boolean setInComingProtocol(String value, long id) {
        return store(id, "incomingProtocol", value);
    }

    public synchronized boolean setInComingServerAcceptAllCertificates(boolean value, long id) {
        return store(id, "incomingServerAcceptAllCertificates", value);
    }

    public synchronized boolean setInComingServerPassword(String value, long id) {
        return store(id, "incomingServerPassword", value);
    }

    public synchronized boolean setInComingServerPort(int value, long id) {
        return store(id, "incomingServerPort", value);
    }

    public synchronized boolean setInComingServerSSL(boolean value, long id) {
        return store(id, "incomingServerUseSSL", value);
    }

    public synchronized boolean setOutGoingServerAcceptAllCertificates(boolean value, long id) {
        return store(id, "outgoingServerAcceptAllCertificates", value);
    }

    public synchronized boolean setOutGoingServerPassword(String value, long id) {
        return store(id, "outgoingServerPassword", value);
    }

    public synchronized boolean setOutGoingServerPort(int value, long id) {
        return store(id, "outgoingServerPort", value);
    }

    public synchronized boolean setOutGoingServerSSL(boolean value, long id) {
        return store(id, "outgoingServerUseSSL", value);
    }

    public synchronized boolean setSenderName(String value, long id) {
        return store(id, "senderName", value);
    }

    public synchronized boolean setSignature(String value, long id) {
        return store(id, "signature", value);
    }

    private boolean store(long id, String key, Object value) {
        if (!accounts.containsKey(id)) {
            return false;
        }
        Map<String, Object> values = settings.get(id);
        if (values == null) {
            values = new HashMap<>();
            settings.put(id, values);
        }
        values.put(key, value);
        return true;
    }

    private static Account toAccount(long id, EmailAccount a) {
        Account account = new Account();
        account.id = id;
        account.emailAddress = a.emailAddress;
        account.userName = a.incomingServerLogin;
        account.serverAddress = a.incomingServerAddress;
        account.protocol = a.incomingProtocol;
        return account;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
