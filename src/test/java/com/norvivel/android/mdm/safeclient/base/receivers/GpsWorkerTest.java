package com.norvivel.android.mdm.safeclient.base.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "gps-worker" (PeriodicScheduler.kickGps): one accurate fix is sent to gps.php.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsWorkerTest {

    private Application context;
    private HttpServer server;
    private final AtomicReference<String> posted = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.workManager(context);
        NewProcess.app();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mobile/gps.php", exchange -> {
            posted.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"status\":\"success\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void anAccurateFixIsSentToTheServer() throws Exception {
        assertEquals("notEnrolled", locate(null));

        MDMWrapper.storeString(context, ActivationLogic.CODE_FILENAME, "enrolled");
        MDMWrapper.getInstance().activate("http://127.0.0.1:" + server.getAddress().getPort(), "secret", null);
        assertEquals("noPermission", locate(null));

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        assertEquals("sent", locate(fix));

        JSONObject body = new JSONObject(posted.get());
        assertEquals("location", body.getString("action"));
        assertTrue(body.getString("location"), body.getString("location").contains("\\40.4168\\-3.7038\\"));
        assertTrue(body.getString("detail").startsWith("ACQUIRED:gps|"));
    }

    /**
     * Runs the worker; the fix, if any, arrives while it listens.
     */
    private String locate(Location fix) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ListenableWorker worker = TestWorkerBuilder.from(context, GpsWorker.class, executor).build();
        Future<ListenableWorker.Result> result = Executors.newSingleThreadExecutor().submit(((GpsWorker) worker)::doWork);
        LocationManager manager = context.getSystemService(LocationManager.class);
        while (fix != null && !result.isDone()) {
            // again until the worker has its listener in place
            shadowOf(manager).simulateLocation(fix);
            Thread.sleep(200);
        }
        return ((ListenableWorker.Result.Success) result.get(30, TimeUnit.SECONDS)).getOutputData().getString("result");
    }
}
