/*
 * Waits for a single Knox broadcast that reports the result of creating an Exchange account. When
 * the reported account id is positive, it saves the id in encrypted storage under a key hashed
 * from the user, domain and host parameters. It then forces an MDM connection and asks both the
 * SAFE and the Knox Exchange policy to broadcast that accounts changed.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONObject;

public class ExchangeAccountCreationReceiver extends BroadcastReceiver {

    private static final String TAG = Constants.TAG_PREFFIX + "EACR";
    private final JSONObject parameters;

    public ExchangeAccountCreationReceiver(final JSONObject parameters) {
        this.parameters = parameters;
    }

    /**
     * With no parameters, the storage key is built from empty strings, k||, before hashing.
     */
    public ExchangeAccountCreationReceiver() {
        this.parameters = new JSONObject();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregistering first means each registration handles exactly one broadcast, even one
        // without an action.
        context.unregisterReceiver(this);
        if (intent.getAction() == null) {
            return;
        }

        String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.STATUS");
        String email = intent.getStringExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS");
        String server = intent.getStringExtra("com.samsung.android.knox.intent.extra.SERVER_ADDRESS");

        long id = intent.getLongExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", -1);
        AppLog.i(TAG, "status:" + status + " email:" + email + " server:" + server + " accountId:" + id);
        // A missing account id reads as -1, so only a positive id is stored.
        if ((id > 0)) {
            // For user u1, domain d1 and host h1 the key is ku1|d1|h1. It is hashed with
            // CallExchangeAccountPolicy.md5 before the ExchangeAccount_ prefix is added.
            String key = "k" + parameters.optString("easUser") + "|"
                    + parameters.optString("easDomain") + "|"
                    + parameters.optString("activeSyncHost");
            key = CallExchangeAccountPolicy.md5(key);
            ThreadSafeEncryptedNoSQLStorage.getInstance().setString("ExchangeAccount_" + key, Long.toString(id));

            MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnExchageCallback, false);

            // The two notifications are caught separately, so a failure in one still lets the
            // other run.
            try {
                AppLog.i(TAG, "notifying clients (in SAFE)...");
                KNOX.getEnteprisePolicy(context).getExchangeAccountPolicy().sendAccountsChangedBroadcast();
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage());
            }
            try {
                AppLog.i(TAG, "notifying clients (in KNOX)...");
                (KnoxCompatibilityLayer.getExchangePolicy()).sendAccountsChangedBroadcast();
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage());
            }
        }
    }
}
