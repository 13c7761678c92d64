package com.norvivel.android.mdm.safeclient.base.receivers;

import com.norvivel.android.mdm.safeclient.NewProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The delay before a triggered pass, per source, and the two one-time jobs each trigger replaces.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodicSchedulerTest {

    private WorkManager workManager;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        workManager = NewProcess.workManager(context);
    }

    @Test
    public void triggerDelayDependsOnTheSource() throws Exception {
        assertDelay(PeriodicScheduler.Source.OnSMS, 1);
        assertDelay(PeriodicScheduler.Source.OnPushCommand, 1);
        assertDelay(PeriodicScheduler.Source.OnTokenRefreshed, 60);
        assertDelay(PeriodicScheduler.Source.OnPolicyCompliance, 0);
        assertDelay(PeriodicScheduler.Source.OnWriteSettings, 30);
        assertDelay(PeriodicScheduler.Source.OnBoot, 5);
    }

    @Test
    public void aTriggerReplacesThePendingPassAndKicksGps() throws Exception {
        PeriodicScheduler.trigger(PeriodicScheduler.Source.OnBoot);
        PeriodicScheduler.trigger(PeriodicScheduler.Source.OnSMS);

        List<WorkInfo> online = workManager.getWorkInfosForUniqueWork("connection-loop").get();
        assertEquals(1, online.size());
        WorkInfo pending = online.get(0);
        assertEquals(WorkInfo.State.ENQUEUED, pending.getState());
        assertEquals(1000, pending.getInitialDelayMillis());
        assertTrue(pending.getTags().contains(BackgroundMainWorker.class.getName()));
        assertEquals(NetworkType.CONNECTED, pending.getConstraints().getRequiredNetworkType());

        WorkInfo offline = latestOf("connection-offline-loop");
        assertTrue(offline.getTags().contains(OfflineMainWorker.class.getName()));
        assertEquals(NetworkType.NOT_REQUIRED, offline.getConstraints().getRequiredNetworkType());

        PeriodicScheduler.kickGps();
        assertTrue(workManager.getWorkInfosForUniqueWork("gps-worker").get().get(0).getTags().contains(GpsWorker.class.getName()));
    }

    private void assertDelay(PeriodicScheduler.Source source, int seconds) throws Exception {
        PeriodicScheduler.trigger(source);
        assertEquals(source.name(), seconds * 1000L, latestOf("connection-loop").getInitialDelayMillis());
        assertEquals(source.name(), seconds * 1000L, latestOf("connection-offline-loop").getInitialDelayMillis());
    }

    private WorkInfo latestOf(String name) throws Exception {
        return workManager.getWorkInfosForUniqueWork(name).get().stream()
                .filter(i -> i.getState() != WorkInfo.State.CANCELLED).findFirst().get();
    }
}
