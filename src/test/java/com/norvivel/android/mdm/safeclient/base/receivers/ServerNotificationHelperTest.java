package com.norvivel.android.mdm.safeclient.base.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.firebase.FirebaseIntentMessagingService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import standin.mdm.ManagementServer;

/**
 * An installed app ends in newAppUpdates at service.php; a new push token reaches
 * service.php. Both go to the device the server registered at the first connection.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerNotificationHelperTest {
    private Context context;
    private StandInFixture standIn;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.workManager(context);
        standIn = new StandInFixture();
        standIn.enrol(context);
        StandInFixture.servicePass(context);
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    @Test
    public void installedAppIsReportedToServicePhp() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.notes";
        app.versionName = "2.1";
        shadowOf(context.getPackageManager()).installPackage(app);
        // the receivers the manifest declares for the system's broadcast (Robolectric's own
        // delivery drops the intent's package: data when it matches manifest filters)
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes"));
        List<BroadcastReceiver> receivers = shadowOf((Application) context).getReceiversForIntent(added);
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(context, added);

        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("app-update-worker").get();
        assertEquals(1, work.size());
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.get(0).getId());

        ManagementServer.Device device = standIn.server.getDevice(StandInFixture.imei(context));
        assertEquals(1, device.appUpdates.size());
        assertEquals("com.example.notes", device.appUpdates.get(0).get("pn").getAsString());
        assertEquals("PACKAGE_ADDED", device.appUpdates.get(0).get("a").getAsString());
    }

    @Test
    public void newPushTokenReachesServicePhp() throws Exception {
        FirebaseIntentMessagingService service = Robolectric.buildService(FirebaseIntentMessagingService.class).get();
        service.onNewToken("token-1");

        ManagementServer.Device device = standIn.server.getDevice(StandInFixture.imei(context));
        assertEquals("fcm|success|token-1", device.pushToken);
        assertTrue(standIn.server.getServiceCalls().get(standIn.server.getServiceCalls().size() - 1)
                .get("action").getAsString().equals("setFirebaseToken"));
    }
}
