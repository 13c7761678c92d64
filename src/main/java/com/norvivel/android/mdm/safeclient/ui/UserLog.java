/*
 * Records a user-facing log entry. It logs the entry, builds JSON with the message and the type's
 * enum name, and pushes it to the "activity" collection of the encrypted storage. A
 * `JSONException` is printed and the entry is dropped.
 */
package com.norvivel.android.mdm.safeclient.ui;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONException;

public class UserLog {

    private static final String TAG = Constants.TAG_PREFFIX + "USLG";

    public enum Type {
        WARNING, ERROR, INFO, NOTICE
    }

    public static void append(Type type, String message) {
        AppLog.i(TAG,"Pushing new user log of type ["+type+"] with message ["+message+"]");

        JSONCursor json = new JSONCursor();
        try {
            ThreadSafeEncryptedNoSQLStorage secure = ThreadSafeEncryptedNoSQLStorage.getInstance();

            json.put("message", message);
            // The type is stored by its enum name, such as "WARNING".
            json.put("type", type.toString());

            secure.push("activity", json.toString(), 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
