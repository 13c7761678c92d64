/*
 * Collects policy actions in a JSON array and saves them under the "policy_actions" key; when no
 * action was added, store writes null instead of an empty cursor.
 */
package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONArray;

public class PoliciesResult {

    public final JSONArray actions = new JSONArray();

    PoliciesResult() {

    }

    public void store(ThreadSafeEncryptedNoSQLStorage db) {
        db.upsert("policy_actions", actions.length()==0?null:JSONCursor.fromArray(actions));

    }
}
