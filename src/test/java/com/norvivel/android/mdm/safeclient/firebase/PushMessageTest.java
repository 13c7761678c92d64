package com.norvivel.android.mdm.safeclient.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.base.MDM;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push message is queued and the pass it triggers executes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private Context context;
    private WorkManager workManager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        workManager = NewProcess.workManager(context);
        NewProcess.app();
    }

    @Test
    public void aDisplayNotificationIsQueuedAndShownByTheNextPass() throws Exception {
        StandInFixture.enrolledAndWaiting(context);

        FirebaseIntentMessagingService service = Robolectric.buildService(FirebaseIntentMessagingService.class).get();
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com")
                .addData("type", "PushDisplayNotification")
                .addData("body", "Please call the help desk")
                .build());

        assertEquals(1, MDM.DB().getCount("pushCommands"));
        WorkInfo pass = pending("connection-loop");
        assertEquals(1000, pass.getInitialDelayMillis());

        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        driver.setAllConstraintsMet(pass.getId());
        driver.setInitialDelayMet(pass.getId());

        WorkInfo done = workManager.getWorkInfoById(pass.getId()).get();
        assertEquals(WorkInfo.State.SUCCEEDED, done.getState());
        assertEquals("value", done.getOutputData().getString("result"));
        assertEquals(0, MDM.DB().getCount("pushCommands"));
        assertEquals(1, MDM.DB().findAll("Notifications").stream()
                .filter(n -> "Please call the help desk".equals(n.optString("body"))).count());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    private WorkInfo pending(String name) throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
        WorkInfo last = infos.get(infos.size() - 1);
        assertTrue(last.getState() == WorkInfo.State.ENQUEUED);
        return last;
    }
}
