package com.norvivel.android.mdm.safeclient.ui;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import java.io.File;

/**
 * Keeps the list of files the client wrote outside its own storage (e.g. configuration files of
 * other apps), so a wipe can remove them too.
 */
public class WipeHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "WIPH";
    static final String FILES_TO_WIPE = "FilesToWipe";

    public static void addFileToWipe(String path) {
        AppLog.i(TAG, "file to wipe:" + path);
        ThreadSafeEncryptedNoSQLStorage.getInstance().push(FILES_TO_WIPE, path, 0);
    }

    /** Deletes the kept files; called by the wipe. */
    public static void wipeFiles() {
        for (NoSQLObject file : ThreadSafeEncryptedNoSQLStorage.getInstance().getAll(FILES_TO_WIPE)) {
            AppLog.i(TAG, "wiping " + file.getValue() + ": " + new File(file.getValue()).delete());
        }
    }
}
