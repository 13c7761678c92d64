// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.accounts.ExchangeAccountPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.accounts;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Accounts are added at once; the result is also announced by the
 * EXCHANGE_ACCOUNT_ADD_RESULT broadcast the project listens for.
 */
public class ExchangeAccountPolicy {

    public static final String ACTION_EXCHANGE_ACCOUNT_ADD_RESULT = "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT";

    private final Context context;
    private final Map<Long, ExchangeAccount> accounts = new LinkedHashMap<>();
    private final Map<Long, boolean[]> dataSyncs = new HashMap<>();
    private long nextId = 1;

    public ExchangeAccountPolicy(Context context) {
        this.context = context;
    }

    /** The new account's id, or -1 when address or server is missing. */
    public long addNewAccount(ExchangeAccount account) {
        long id;
        synchronized (this) {
            if (account == null || isEmpty(account.emailAddress) || isEmpty(account.serverAddress)) {
                return -1;
            }
            id = nextId++;
            accounts.put(id, account);
        }
        Intent intent = new Intent(ACTION_EXCHANGE_ACCOUNT_ADD_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.samsung.android.knox.intent.extra.STATUS", "success");
        intent.putExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS", account.emailAddress);
        intent.putExtra("com.samsung.android.knox.intent.extra.SERVER_ADDRESS", account.serverAddress);
        intent.putExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", id);
        context.sendBroadcast(intent);
        return id;
    }

    public synchronized boolean deleteAccount(long id) {
        dataSyncs.remove(id);
        return accounts.remove(id) != null;
    }

    /** Looks an account up by domain, user and server; -1 when there is none. */
    public synchronized long getAccountId(String domain, String user, String serverAddress) {
        for (Map.Entry<Long, ExchangeAccount> e : accounts.entrySet()) {
            ExchangeAccount a = e.getValue();
            if (equal(a.easDomain, domain) && equal(a.easUser, user) && equal(a.serverAddress, serverAddress)) {
                return e.getKey();
            }
        }
        return -1;
    }

    public synchronized Account[] getAllEASAccounts() {
        Account[] all = new Account[accounts.size()];
        int i = 0;
        for (Map.Entry<Long, ExchangeAccount> e : accounts.entrySet()) {
            Account account = new Account();
            account.id = e.getKey();
            account.emailAddress = e.getValue().emailAddress;
            account.userName = e.getValue().easUser;
            account.serverAddress = e.getValue().serverAddress;
            account.protocol = "eas";
            all[i++] = account;
        }
        return all;
    }

    /** The device's ActiveSync id: its Android id. */
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Accounts are never left pending here, so there is nothing to remove. */
    public void removePendingAccount(String emailAddress, String user, String domain, String serverAddress) {
    }

    public void sendAccountsChangedBroadcast() {
    }

    public synchronized boolean setDataSyncs(boolean calendar, boolean contacts, boolean tasks, boolean notes, long id) {
        if (!accounts.containsKey(id)) {
            return false;
        }
        dataSyncs.put(id, new boolean[]{calendar, contacts, tasks, notes});
        return true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
