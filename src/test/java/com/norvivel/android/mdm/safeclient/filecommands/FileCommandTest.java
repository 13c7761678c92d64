package com.norvivel.android.mdm.safeclient.filecommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The file commands of an engine.php answer are stored, run by the service pass and get
 * their return codes, including the error codes for bad parameters and unknown operations.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCommandTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.app();
    }

    /** As MDMServerConnection and the service pass do with the fileCommands of an answer. */
    static Map<Long, Integer> run(String... commands) throws Exception {
        List<JSONCursor> rows = new ArrayList<>();
        for (String command : commands) {
            rows.add(new JSONCursor(command));
        }
        MDMWrapper.getInstance().pushFileCommands(rows);
        MDMWrapper.getInstance().processFileCommands();
        Map<Long, Integer> codes = new HashMap<>();
        for (JSONCursor row : MDM.DB().findWithStatus(Constants.FILE_COMMANDS_TABLE_NAME, FileCommand.COMMAND_STATUS_PROCESSED)) {
            codes.put(row.optLong("command_id"), row.optInt("return_code", -1));
        }
        return codes;
    }

    @Test
    public void fileCommandsRunAndGetTheirReturnCodes() throws Exception {
        File logs = new File(context.getFilesDir(), "logs");
        assertTrue(logs.mkdirs());
        File old = new File(logs, "old.log");
        File kept = new File(logs, "kept.txt");
        assertTrue(old.createNewFile() && kept.createNewFile());
        File folder = new File(context.getFilesDir(), "gone");
        assertTrue(new File(folder, "sub").mkdirs());
        File made = new File(context.getFilesDir(), "made/by/server");
        File notes = new File(context.getFilesDir(), "notes.txt");
        assertTrue(notes.createNewFile());

        Map<Long, Integer> codes = run(
                "{\"command_id\":1,\"operation_id\":1,\"data\":\"" + made + "\"}",
                "{\"command_id\":2,\"operation_id\":5,\"data\":\"" + logs + "/*.LOG\"}",
                "{\"command_id\":3,\"operation_id\":6,\"data\":\"" + folder + "\"}",
                "{\"command_id\":4,\"operation_id\":1,\"data\":\"" + logs + "\"}",
                "{\"command_id\":5,\"operation_id\":1,\"data\":\"\"}",
                "{\"command_id\":6,\"operation_id\":6,\"data\":\"" + folder + "-none\"}",
                "{\"command_id\":7,\"operation_id\":21,\"data\":\"7|apn=only\"}",
                "{\"command_id\":8,\"operation_id\":30,\"data\":\"soon\"}",
                "{\"command_id\":9,\"operation_id\":38,\"data\":\"2\"}",
                "{\"command_id\":10,\"operation_id\":200,\"command_type\":\"TouchDownConfig\"}",
                "{\"command_id\":11,\"operation_id\":200,\"command_type\":\"SomethingNew\"}",
                "{\"command_id\":12,\"operation_id\":7,\"data\":\"/data/x[1].txt\"}",
                "{\"command_id\":13,\"operation_id\":99,\"data\":\"x\"}",
                "{\"command_id\":14,\"operation_id\":7,\"data\":\"" + notes + "\"}");

        assertEquals(0, (int) codes.get(1L));
        assertEquals(0, (int) codes.get(2L));
        assertEquals(0, (int) codes.get(3L));
        assertEquals(411011, (int) codes.get(4L));
        assertEquals(411028, (int) codes.get(5L));
        assertEquals(411001, (int) codes.get(6L));
        assertEquals(411038, (int) codes.get(7L));
        assertEquals(411002, (int) codes.get(8L));
        assertEquals(411005, (int) codes.get(9L));
        assertEquals(411005, (int) codes.get(10L));
        assertEquals(0, (int) codes.get(11L));
        assertEquals(411005, (int) codes.get(12L));
        assertEquals(411005, (int) codes.get(13L));
        assertEquals(0, (int) codes.get(14L));
        // the file is handed to a viewer app as a content: link
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("content", opened.getData().getScheme());
        assertTrue(made.isDirectory());
        assertFalse(old.exists());
        assertTrue(kept.exists());
        assertFalse(folder.exists());
    }
}
