package com.norvivel.android.mdm.safeclient.base.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.main.MDMServiceClient;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import standin.mdm.ManagementServer;

/**
 * Commands queued on the server come back in the engine.php answer, run, and
 * their results reach push_report.php; an upload reaches upload2.php whole and a download lands on
 * the device.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JobUploadManagerTest {
    private Context context;
    private StandInFixture standIn;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        standIn = new StandInFixture();
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    @Test
    public void queuedCommandsRunAndTheirResultsUploadAndDocumentReportReachTheServer() throws Exception {
        standIn.enrol(context);
        StandInFixture.servicePass(context);
        String imei = StandInFixture.imei(context);

        File dir = new File(context.getFilesDir(), "made-by-server");
        byte[] upload = new byte[3000];
        new Random(7).nextBytes(upload);
        File source = new File(context.getFilesDir(), "inventory.bin");
        Files.write(source.toPath(), upload);
        File target = new File(context.getFilesDir(), "policy.cfg");
        byte[] offered = "wifi=on\n".getBytes(StandardCharsets.UTF_8);

        ManagementServer server = standIn.server;
        long create = server.queueCommand(imei, "{\"operation_id\":1,\"data\":\"" + dir.getAbsolutePath() + "\"}");
        long up = server.queueCommand(imei, "{\"operation_id\":4,\"data\":\"" + source.getAbsolutePath() + "\",\"recursive\":0}");
        long down = server.queueCommand(imei, "{\"operation_id\":3,\"data\":\"" + target.getAbsolutePath()
                + "\",\"original_file_name\":\"policy.cfg\"}");
        server.offerFile(down, "policy.cfg", offered);
        String document = "{\"actions\":[{\"ref\":\"a1\",\"package\":\"PolicyManagement\",\"function\":\"toast\",\"parameters\":{\"message\":\"hi\"}}]}";
        long doc = server.queueCommand(imei, "{\"operation_id\":200,\"command_type\":\"push-document-to-device\",\"parameter_data\":\"generic-mdm\",\"parameter_content\":\""
                + Base64.getEncoder().encodeToString(document.getBytes(StandardCharsets.UTF_8)) + "\"}");

        MDMWrapper.getInstance().setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
        StandInFixture.lastLoopLongAgo(context);
        StandInFixture.servicePass(context);

        ManagementServer.Device device = server.getDevice(imei);
        assertTrue(device.queue.isEmpty());
        assertEquals("0=", device.results.get(create));
        assertEquals("0=", device.results.get(up));
        assertEquals("0=", device.results.get(down));
        assertTrue(dir.isDirectory());
        assertArrayEquals(offered, Files.readAllBytes(target.toPath()));
        assertEquals(1, device.files.size());
        assertArrayEquals(upload, device.files.values().iterator().next());
        assertEquals("a1", new JSONObject(device.reports.get(doc)).getJSONArray("action_results").getJSONObject(0).getString("ref"));
    }
}
