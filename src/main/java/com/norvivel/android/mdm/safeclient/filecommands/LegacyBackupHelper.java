package com.norvivel.android.mdm.safeclient.filecommands;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.calendar.CalendarManager;
import com.norvivel.android.mdm.safeclient.base.contacts.ContactsManager;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.ui.PoliciesActivity;

import org.json.JSONObject;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.LinkedList;

/**
 * The permissions a legacy restore (file command 7) needs: contacts for "contactsBackupFile",
 * calendar for "calendarBackupFile".
 */
public class LegacyBackupHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "LBH";

    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private static boolean granted(String[] permissions) {
        Context context = ApplicationContext.getContext();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the permissions for the backups the restore names are granted. A restore that
     * names no backup throws (InvalidParameterException inside).
     */
    public static boolean checkPermissions(JSONObject restoreCommand) throws Operation_Backup.BackupProcessException {
        boolean contacts = restoreCommand.has("contactsBackupFile");
        boolean calendar = restoreCommand.has("calendarBackupFile");
        if (!contacts && !calendar) {
            throw new Operation_Backup.BackupProcessException(new InvalidParameterException("no backup to restore"));
        }
        return (!contacts || granted(CONTACTS)) && (!calendar || granted(CALENDAR));
    }

    /**
     * A device owner grants itself the contacts and calendar permissions.
     */
    public static void grantPermissions() {
        Context context = ApplicationContext.getContext();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
        for (String[] group : new String[][]{CONTACTS, CALENDAR}) {
            for (String permission : group) {
                try {
                    dpm.setPermissionGrantState(admin, context.getPackageName(), permission,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                } catch (Throwable t) {
                    AppLog.w(TAG, permission + ": " + t.getMessage());
                }
            }
        }
    }

    /**
     * After the user answered the permission request: the restores waiting for permissions that
     * are now granted become Restore items.
     */
    public static void onPermissionResult(PoliciesActivity activity) {
        String list = Constants.Collections.PolicyUserCommandsList.toString();
        LinkedList<NoSQLObject> items = MDM.DB().getAll(list);
        if (items == null) {
            return;
        }
        for (NoSQLObject item : items) {
            try {
                JSONObject command = new JSONObject(item.getValue());
                if (Constants.PolicyType.AskPermissionsAndThenRestore.toString().equals(command.optString("type"))
                        && checkPermissions(command)) {
                    command.put("type", Constants.PolicyType.Restore.toString());
                    MDM.DB().safePushAs(list, command.optString("key"), command.toString(), 0);
                }
            } catch (Exception e) {
                AppLog.w(TAG, e.getMessage());
            }
        }
    }

    /**
     * Runs a queued restore: the contacts of "contactsBackupFile" and the events of
     * "calendarBackupFile" are added to the device, and each copy is deleted once read.
     * Returns how many contacts and events were restored.
     */
    public static int restore(JSONObject restoreCommand) throws Operation_Backup.BackupProcessException {
        if (!checkPermissions(restoreCommand)) {
            throw new Operation_Backup.BackupProcessException(new SecurityException("contacts/calendar permissions not granted"));
        }
        int restored = 0;
        try {
            String contacts = restoreCommand.optString("contactsBackupFile", null);
            if (contacts != null) {
                restored += new ContactsManager(MDMWrapper.getInstance()).importContactsFromVCard(contacts, false);
                new File(contacts).delete();
            }
            String calendar = restoreCommand.optString("calendarBackupFile", null);
            if (calendar != null) {
                restored += new CalendarManager(ApplicationContext.getContext()).importVCalendar(calendar);
                new File(calendar).delete();
            }
        } catch (Exception e) {
            throw new Operation_Backup.BackupProcessException(e);
        }
        AppLog.i(TAG, restored + " items restored");
        return restored;
    }
}
