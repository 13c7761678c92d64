package com.norvivel.android.mdm.safeclient.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.receivers.DownloadWorker;
import com.norvivel.android.mdm.safeclient.filecommands.DelayedInstallationHelper;
import com.norvivel.android.mdm.safeclient.filecommands.FileCommand;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Install commands (file command 10) from a web server or the market go to a
 * PackageInstaller session (device owner), to the user (other clients) or to the delayed
 * installation, which has the final code once the app is there; a download the user asked for
 * goes through DownloadWorker and then waits for the user to install it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    private Context context;
    private HttpServer web;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.app();
        // a real package file: the resource package the build made for this app
        Properties config = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        byte[] apk = Files.readAllBytes(Paths.get(config.getProperty("android_resource_apk")));
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".apk") ? apk : "<html>moved</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();
    }

    @After
    public void tearDown() {
        web.stop(0);
    }

    private static Map<Long, Integer> codes() {
        Map<Long, Integer> codes = new HashMap<>();
        for (JSONCursor row : MDM.DB().findWithStatus(Constants.FILE_COMMANDS_TABLE_NAME, FileCommand.COMMAND_STATUS_PROCESSED)) {
            codes.put(row.optLong("command_id"), row.optInt("return_code", -1));
        }
        return codes;
    }

    @Test
    public void installCommandsGoToAnInstallerSessionOrWaitForTheApp() throws Exception {
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        List<JSONCursor> rows = new ArrayList<>();
        rows.add(new JSONCursor("{\"command_id\":1,\"operation_id\":10,\"data\":\"" + base + "/apps/app.apk\"}"));
        rows.add(new JSONCursor("{\"command_id\":2,\"operation_id\":10,\"data\":\"" + base + "/apps/page.html\"}"));
        rows.add(new JSONCursor("{\"command_id\":3,\"operation_id\":10,\"data\":\"" + base + "/missing.apk\"}"));
        rows.add(new JSONCursor("{\"command_id\":4,\"operation_id\":10,\"data\":\"market://details?id=com.example.notes\"}"));
        rows.add(new JSONCursor("{\"command_id\":5,\"operation_id\":10,\"data\":\"market://details?id=com.example.notes\",\"target\":\"knox\"}"));
        rows.add(new JSONCursor("{\"command_id\":6,\"operation_id\":10,\"data\":\"\"}"));
        MDMWrapper wrapper = MDMWrapper.getInstance();
        wrapper.pushFileCommands(rows);
        wrapper.processFileCommands();

        Map<Long, Integer> codes = codes();
        // not a device owner: the downloaded package waits for the user on the policies screen
        assertEquals(411101, (int) codes.get(1L));
        JSONObject item = new JSONObject(MDM.DB().get(Constants.Collections.PolicyUserCommandsList.toString(),
                "InstallDownloadedApp-" + context.getPackageName()).getValue());
        assertTrue(new File(item.getString("downloadFile")).isFile());
        assertEquals(411006, (int) codes.get(2L));
        assertEquals(411001, (int) codes.get(3L));
        assertEquals(411101, (int) codes.get(4L));
        assertEquals(411005, (int) codes.get(5L));
        assertEquals(411028, (int) codes.get(6L));
        assertEquals(0, context.getPackageManager().getPackageInstaller().getAllSessions().size());

        // a device owner installs through an installer session; not seen installed in time, it waits
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(MDMDeviceAdminReceiver.getComponentName(context));
        rows.clear();
        rows.add(new JSONCursor("{\"command_id\":7,\"operation_id\":10,\"data\":\"" + base + "/apps/app.apk\"}"));
        wrapper.pushFileCommands(rows);
        wrapper.processFileCommands();
        assertEquals(1, context.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals(411101, (int) codes().get(7L));

        // the user installs the market app: the next pass has its final code to report
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.lastUpdateTime = System.currentTimeMillis();
        shadowOf(context.getPackageManager()).installPackage(notes);
        DelayedInstallationHelper.process(wrapper);

        int finalCode = -1;
        for (JSONCursor row : MDM.DB().findWithStatus(Constants.FILE_COMMANDS_TABLE_NAME, FileCommand.COMMAND_STATUS_PROCESSED)) {
            if (row.optLong("command_id") == 4 && row.optInt("return_code") != 411101) {
                finalCode = row.optInt("return_code");
            }
        }
        assertEquals(0, finalCode);
    }
    @Test
    public void aDownloadItemIsFetchedByTheDownloadWorkerForTheUserToInstall() throws Exception {
        // an app the user chose to download (PolicyUserCommandsList item DownloadApp)
        File target = new File(context.getFilesDir(), "catalogue.apk");
        JSONObject item = new JSONObject()
                .put("type", Constants.PolicyType.DownloadApp.toString())
                .put("key", "DownloadApp-1")
                .put("source", "http://127.0.0.1:" + web.getAddress().getPort() + "/apps/app.apk")
                .put("downloadFile", target.getAbsolutePath());
        MDM.DB().safePushAs(Constants.Collections.PolicyUserCommandsList.toString(), "DownloadApp-1", item.toString(), 0);

        ListenableWorker.Result result = TestWorkerBuilder.from(context, DownloadWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putString("key", "DownloadApp-1").build())
                .build().doWork();

        assertTrue(result instanceof ListenableWorker.Result.Success);
        JSONObject stored = new JSONObject(MDM.DB().get(Constants.Collections.PolicyUserCommandsList.toString(), "DownloadApp-1").getValue());
        assertEquals(Constants.PolicyType.InstallDownloadedApp.toString(), stored.getString("type"));
        assertEquals(100, stored.getInt("downloadPercent"));
        assertEquals(context.getPackageName(), context.getPackageManager().getPackageArchiveInfo(target.getAbsolutePath(), 0).packageName);
    }
}
