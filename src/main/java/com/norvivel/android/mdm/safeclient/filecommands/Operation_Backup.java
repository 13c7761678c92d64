package com.norvivel.android.mdm.safeclient.filecommands;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.calendar.CalendarManager;
import com.norvivel.android.mdm.safeclient.base.contacts.ContactsManager;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.File;

/**
 * The legacy backup (file commands 4 and 7): where the backup files live. The server names
 * that folder "C:\back_up_mdm\" (FileCommand.getPortablePath) or "/back_up_mdm" (DriveRemap).
 */
public class Operation_Backup {

    private static final String TAG = Constants.TAG_PREFFIX + "OPBK";

    /** The backup files, uploaded by file command 4 ("C:\\back_up_mdm\\*.mdm"). */
    static final String CONTACTS_FILE = "vcards.mdm";
    static final String CALENDAR_FILE = "calendar.mdm";

    /**
     * Writes the device contacts (vCard) and calendar events (vCalendar) into the backup folder,
     * where file command 7 ("collect.exe") finds them for a restore.
     */
    public static void backup(MDMWrapper wrapper) throws BackupProcessException {
        File dir = new File(getAbsoluteBackupDir(wrapper.getAppContext()));
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new java.io.IOException("can't create " + dir);
            }
            int contacts = new ContactsManager(wrapper).exportContactsToVCard(new File(dir, CONTACTS_FILE).getAbsolutePath());
            int events = new CalendarManager(wrapper.getAppContext()).exportVCalendar(new File(dir, CALENDAR_FILE).getAbsolutePath());
            AppLog.i(TAG, "backup: " + contacts + " contacts, " + events + " events");
        } catch (Exception e) {
            throw new BackupProcessException(e);
        }
    }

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
