package com.norvivel.android.mdm.safeclient.daemon;

import com.norvivel.android.mdm.safeclient.base.ConnectionReturnCode;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

/**
 * Saves the code of the latest server connection attempt in the encrypted key-value store and
 * reads it back as a ConnectionReturnCode.Code. CONNECTION_NOT_NECESSARY is never written, so a
 * skipped connection leaves the previous stored result in place. Write failures are only logged.
 */
public class ConnectionStatusHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "CSH";

    public static void storeLastConnectionResult(ConnectionReturnCode code) {
        if(code == null) {
            return;
        }

        if(code.getCode() == ConnectionReturnCode.Code.CONNECTION_NOT_NECESSARY) {
            return;
        }

        try {
            safeStore(code);
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    private static void safeStore(ConnectionReturnCode code) {
        // The enum constant's name is stored, which is the form that valueOf in
        // getLastConnectionResult parses back.
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(
                Constants.Keys.ConnectionStatusHelper.toString(), code.getCode().toString()
        );
    }

    public static ConnectionReturnCode.Code getLastConnectionResult() {
        String value = ThreadSafeEncryptedNoSQLStorage.getInstance().getString(Constants.Keys.ConnectionStatusHelper.toString(),
                null);
        ConnectionReturnCode.Code code = null;

        if(value == null) {
            return null;
        }

        try {
            // A stored string that no longer matches any constant logs a warning and returns null,
            // the same as when nothing is stored.
            code = ConnectionReturnCode.Code.valueOf(value);
        } catch (Throwable e) {
           AppLog.w(TAG, "invalid code:" + value);
        }
        return code;
    }
}
