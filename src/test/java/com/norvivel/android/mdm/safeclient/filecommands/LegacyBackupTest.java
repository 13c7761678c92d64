package com.norvivel.android.mdm.safeclient.filecommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.R;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.contacts.PimProvider;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.ui.PoliciesActivity;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Legacy backup/restore: file command 4 on the backup mask writes the contacts and events out to
 * the backup folder, file command 7 ("collect.exe") queues their restore, and the Restore item of
 * the policies list reads them back into the providers.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyBackupTest {
    private Application context;
    private PimProvider provider;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.app();
        provider = PimProvider.register();
    }

    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return Long.parseLong(context.getContentResolver().insert(uri, values).getLastPathSegment());
    }

    @Test
    public void contactsAndEventsAreWrittenOutAndReadBack() throws Exception {
        long calendar = insert(CalendarContract.Calendars.CONTENT_URI,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Local", CalendarContract.Calendars.IS_PRIMARY, 1);
        long contact = insert(ContactsContract.RawContacts.CONTENT_URI);
        insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", contact, "mimetype", "vnd.android.cursor.item/name",
                "data1", "Ann Smith", "data2", "Ann", "data3", "Smith");
        insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", contact, "mimetype", "vnd.android.cursor.item/phone_v2",
                "data1", "+1 555 0100", "data2", 2);
        long event = insert(CalendarContract.Events.CONTENT_URI, "calendar_id", calendar, "title", "Review; weekly",
                "dtstart", 1736154000000L, "duration", "P3600S", "rrule", "FREQ=WEEKLY;BYDAY=MO,TH;COUNT=10");
        insert(CalendarContract.Reminders.CONTENT_URI, "event_id", event, "minutes", 15, "method", 1);

        // file command 4 on the backup mask writes the backup out before uploading it
        MDMWrapper.getInstance().pushFileCommands(Collections.singletonList(new JSONCursor(
                "{\"command_id\":4,\"operation_id\":4,\"data\":\"C:\\\\back_up_mdm\\\\*.mdm\"}")));
        MDMWrapper.getInstance().processFileCommands();
        File dir = new File(Operation_Backup.getAbsoluteBackupDir(context));
        assertTrue(new File(dir, "vcards.mdm").isFile() && new File(dir, "calendar.mdm").isFile());

        // file command 7 queues the restore of both files
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        MDMWrapper.getInstance().pushFileCommands(Collections.singletonList(new JSONCursor(
                "{\"command_id\":7,\"operation_id\":7,\"data\":\"/system/apps/mdm/collect.exe\"}")));
        MDMWrapper.getInstance().processFileCommands();
        JSONCursor processed = null;
        for (JSONCursor row : MDM.DB().findWithStatus(Constants.FILE_COMMANDS_TABLE_NAME, FileCommand.COMMAND_STATUS_PROCESSED)) {
            processed = row.optInt("command_id") == 7 ? row : processed;
        }
        assertEquals(411101, processed.optInt("return_code"));
        assertFalse(new File(dir, "vcards.mdm").exists());
        JSONObject restore = new JSONObject(MDM.DB().get(Constants.Collections.PolicyUserCommandsList.toString(), "Restore-7").getValue());
        assertEquals("Restore", restore.getString("type"));

        // the device lost its contacts and events; the restore brings them back
        for (String table : new String[]{"raw_contacts", "data", "events", "reminders"}) {
            provider.table(table).clear();
        }
        PoliciesActivity screen = Robolectric.buildActivity(PoliciesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.policies_actions);
        int restoreItem = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            restoreItem = row.getText().toString().startsWith("Restore") ? i : restoreItem;
        }
        list.performItemClick(null, restoreItem, restoreItem);
        assertNull("restore done", MDM.DB().get(Constants.Collections.PolicyUserCommandsList.toString(), "Restore-7"));

        assertEquals(1, provider.table("raw_contacts").size());
        boolean name = false, phone = false;
        for (ContentValues row : provider.table("data")) {
            name |= "Ann Smith".equals(row.getAsString("data1")) && "Smith".equals(row.getAsString("data3"));
            phone |= "+1 555 0100".equals(row.getAsString("data1")) && "2".equals(row.getAsString("data2"));
        }
        assertTrue(name && phone);
        ContentValues restored = provider.table("events").get(0);
        assertEquals("Review; weekly", restored.getAsString("title"));
        assertEquals(calendar, (long) restored.getAsLong("calendar_id"));
        assertEquals(1736154000000L, (long) restored.getAsLong("dtstart"));
        assertEquals("P3600S", restored.getAsString("duration"));
        assertEquals("FREQ=WEEKLY;BYDAY=MO,TH;COUNT=10", restored.getAsString("rrule"));
        assertEquals(15, (int) provider.table("reminders").get(0).getAsInteger("minutes"));
        assertFalse(new File(restore.getString("contactsBackupFile")).exists());
    }
}
