package com.norvivel.android.mdm.safeclient.base.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.UserHandle;
import android.os.UserManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.testing.TestWorkerBuilder;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.documents.ManagedUsers;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.ui.JS;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The work-profile hand-over: creating a managed user, a secondary user taking the primary
 * user's payload before each connection, and the personal copy asked to go once the work profile
 * exists.
 */
@RunWith(RobolectricTestRunner.class)
public class UserWorkersTest {

    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.workManager(context);
        NewProcess.app();
    }

    @Test
    public void aManagedUserTheDeviceRefusesIsReportedAsAnError() throws Exception {
        JSONObject answer = new JSONObject().put("response", new JSONObject()
                .put("managedUserId", "17").put("username", "guest").put("ephemeral", true)
                .put("activationPayload", "payload"));
        Worker worker = TestWorkerBuilder.from(context, ManagedUserWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putBoolean("useWorkProfile", false)
                        .putString("activationCode", answer.toString()).build())
                .build();

        assertEquals("ERROR", output(worker.doWork()));
        shadowOf(context.getSystemService(UserManager.class)).setSupportsMultipleUsers(true);
        JSONObject ready = ManagedUsers.request(new JSONObject().put("request", "isProfileReady"));
        assertEquals("ERROR", JS.s(JS.doc(ready, "isReady"), "status"));
    }

    @Test
    public void thePersonalCopyAsksToBeRemovedOnceTheWorkProfileExists() throws Exception {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals("noProfile", relaunch());
        assertNull(shadowOf(notifications).getNotification(666));

        shadowOf(context.getSystemService(UserManager.class)).addUserProfile(UserHandle.of(10));
        assertEquals("notified", relaunch());
        assertNotNull(shadowOf(notifications).getNotification(666));
    }

    @Test
    public void aManagedSecondaryUserTakesThePrimaryPayloadBeforeItConnects() throws Exception {
        AtomicReference<String> asked = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mobile/service.php", exchange -> {
            asked.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = ("{\"status\":\"success\",\"response\":{\"secondaryProfileMode\":\"shared\","
                    + "\"payload\":\"{\\\"username\\\":\\\"guest\\\",\\\"createdAt\\\":5}\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            MDMWrapper.storeString(context, ActivationLogic.CODE_FILENAME, "enrolled");
            MDMWrapper.storeString(context, "PRIMARY_TOKEN", "primary-token");
            MDMWrapper wrapper = MDMWrapper.getInstance();
            wrapper.activate("http://127.0.0.1:" + server.getAddress().getPort(), "secret", null);
            wrapper.storeState(MDMWrapper.HiddenState.CONNECTING);

            StandInFixture.servicePass(context);

            JSONObject request = new JSONObject(asked.get());
            assertEquals("secondary-user-login", request.getString("action"));
            assertEquals("getEnrollment", request.getString("mode"));
            assertEquals("primary-token", request.getString("token"));
            assertEquals("guest", new JSONObject(MDM.DB().getString(Constants.Keys.PrimaryUserPayload.name(), "{}")).getString("username"));
            assertEquals("shared", MDM.DB().getString(Constants.Keys.SecondaryProfileMode.name(), null));
        } finally {
            server.stop(0);
        }
    }

    private String relaunch() {
        return output(TestWorkerBuilder.from(context, UninstallWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putString("mode", "relaunch").build())
                .build().doWork());
    }

    private static String output(ListenableWorker.Result result) {
        return ((ListenableWorker.Result.Success) result).getOutputData().getString("result");
    }
}
