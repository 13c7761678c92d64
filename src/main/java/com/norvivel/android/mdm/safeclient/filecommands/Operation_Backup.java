package com.norvivel.android.mdm.safeclient.filecommands;

import android.content.Context;

/**
 * The legacy backup (file commands 4 and 7): where the backup files live. The server names
 * that folder "C:\back_up_mdm\" (FileCommand.getPortablePath) or "/back_up_mdm" (DriveRemap).
 */
public class Operation_Backup {

    public static String getAbsoluteBackupDir(Context context) {
        return context.getFilesDir() + "/backup";
    }

    /**
     * A backup or restore that can't go on; innerException tells why.
     */
    public static class BackupProcessException extends Exception {
        public final Exception innerException;

        public BackupProcessException(Exception innerException) {
            super(innerException);
            this.innerException = innerException;
        }
    }
}
