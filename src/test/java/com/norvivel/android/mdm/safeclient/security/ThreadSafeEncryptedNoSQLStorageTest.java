package com.norvivel.android.mdm.safeclient.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.ui.UserLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThreadSafeEncryptedNoSQLStorageTest {

    private ThreadSafeEncryptedNoSQLStorage store;

    // as a new process would: no store instance and no key in memory
    private static ThreadSafeEncryptedNoSQLStorage restart() throws Exception {
        NewProcess.store();
        return ThreadSafeEncryptedNoSQLStorage.getInstance();
    }

    @Before
    public void setUp() throws Exception {
        store = restart();
    }

    @Test
    public void keyValuesAreEncryptedAtRestAndSurviveANewInstance() throws Exception {
        store.setString("SecretName", "plain secret value");
        store.setLong("Counter", 41);
        store.addLong("Counter", 1);
        store.upsert("policy_actions", JSONCursor.fromArray(new JSONArray().put("plain action")));

        Context context = RuntimeEnvironment.getApplication();
        File db = context.getDatabasePath(Constants.ENCRYPTED_DATABASE_NAME);
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = raw.rawQuery("SELECT key, value FROM " + Constants.KEY_VALUE_TABLE_NAME, null)) {
            assertEquals(3, c.getCount());
            while (c.moveToNext()) {
                String row = c.getString(0) + "|" + c.getString(1);
                assertFalse(row, row.contains("plain") || row.contains("SecretName"));
            }
        }
        raw.close();
        for (File f : db.getParentFile().listFiles()) {
            String bytes = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
            assertFalse(f.getName(), bytes.contains("plain secret value") || bytes.contains("SecretName"));
        }

        ThreadSafeEncryptedNoSQLStorage again = restart();
        assertEquals("plain secret value", again.getString("SecretName", null));
        assertEquals(42, again.getLong("Counter", 0));
        assertEquals("plain action", again.find("policy_actions").getJSONArray("value").getString(0));

        // a missing key gives the caller's default (null for documents)
        again.remove("SecretName");
        assertNull(again.getString("SecretName", null));
        assertEquals("0", again.getString("Missing", "0"));
        assertEquals(-1, again.getLong("Missing", -1));
        assertNull(again.find("Missing"));
        assertNull(again.getObject("Missing"));

        // upsert without removeExisting keeps what is stored; null with it removes
        again.upsert("bluetooth_policy", new JSONCursor("{\"v\":1}"), false);
        again.upsert("bluetooth_policy", new JSONCursor("{\"v\":2}"), false);
        again.upsert("riap_policy", null, false);
        assertEquals(1, again.find("bluetooth_policy").getInt("v"));
        again.upsert("bluetooth_policy", new JSONCursor("{\"v\":2}"), true);
        assertEquals(2, again.find("bluetooth_policy").getInt("v"));
        again.upsert("bluetooth_policy", null, true);
        assertNull(again.find("bluetooth_policy"));
    }

    @Test
    public void collectionsKeepOrderKeysAndStatus() throws Exception {
        // requests are pulled oldest first and taken out
        store.push("requests", "first", 0);
        store.push("requests", "second", 0);
        assertEquals("first", store.pull("requests").getValue());
        assertEquals("second", store.pull("requests").getValue());
        assertNull(store.pull("requests"));
        store.safePush("pushCommands", "{\"type\":\"PushSMS\"}", 0);
        assertEquals("PushSMS", store.safePull("pushCommands").getString("type"));
        assertNull(store.safePull("pushCommands"));

        // an entry pushed under a key is replaced, not repeated
        String list = Constants.Collections.PolicyUserCommandsList.toString();
        store.safePushAs(list, "k1", "{\"downloadPercent\":10}", 0);
        store.safePushAs(list, "k1", "{\"downloadPercent\":50}", 0);
        assertEquals(1, store.getCount(list));
        assertEquals("{\"downloadPercent\":50}", store.get(list, "k1").getValue());
        assertEquals(list, store.get(list, "k1").getCollection());
        assertNull(store.get(list, "k2"));

        // a result marked 5 is found by status and removed with it; others stay
        String policies = Constants.Collections.Policies.toString();
        JSONCursor reminder = new JSONCursor("{\"fileCommandId\":12}");
        reminder._status = 5;
        store.upsert(policies, "ELM_ActivationReminder", reminder);
        store.upsert(policies, "Other", new JSONCursor("{}"));
        List<JSONCursor> ready = store.findWithStatus(policies, 5);
        assertEquals(1, ready.size());
        assertEquals("ELM_ActivationReminder", ready.get(0)._key);
        assertEquals(12, ready.get(0).getInt("fileCommandId"));
        store.deleteWithStatus(policies, 5);
        assertNull(store.find(policies, "ELM_ActivationReminder"));
        assertEquals(0, store.find(policies, "Other")._status);

        // rows by id: update writes document and status, delete removes only that row
        long a = store.push("commands", "{\"command_id\":1}", 0);
        long b = store.push("commands", "{\"command_id\":2}", 0);
        assertTrue(b > a);
        JSONCursor row = store.findWithIdHigherOrEqual("commands", b).get(0);
        row._status = 1;
        row.put("return_code", 0);
        store.update("commands", row);
        assertEquals(b, store.findWithStatus("commands", 1).get(0)._id);
        assertEquals(0, store.findWithStatus("commands", 1).get(0).getInt("return_code"));
        store.delete("commands", (int) a);
        assertEquals(1, store.findAll("commands").size());
        store.truncate("commands");
        assertEquals(0, store.getAll("commands").size());
    }

    @Test
    public void userLogEntriesAreKeptInTheActivityCollection() throws Exception {
        UserLog.append(UserLog.Type.ERROR, "Error pushing document");

        List<JSONCursor> log = store.findAll(Constants.ACTIVITY_TABLE_NAME);
        assertEquals(1, log.size());
        assertEquals("Error pushing document", log.get(0).getString("message"));
        assertEquals("ERROR", log.get(0).getString("type"));
    }
}
