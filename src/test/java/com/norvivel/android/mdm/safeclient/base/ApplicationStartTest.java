package com.norvivel.android.mdm.safeclient.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.base.receivers.BackgroundMainWorker;
import com.norvivel.android.mdm.safeclient.base.receivers.OfflineMainWorker;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Application from the manifest starts, and the first reinit schedules the "periodic" and
 * "offline" work.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void firstReinitSchedulesPeriodicAndOfflineWork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof ApplicationContext);
        assertEquals(context, ApplicationContext.getContext());

        Field started = ApplicationContext.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);

        WorkManager workManager = NewProcess.workManager(context);
        ApplicationContext.reinit();

        WorkInfo periodic = single(workManager.getWorkInfosForUniqueWork("periodic").get());
        WorkInfo offline = single(workManager.getWorkInfosForUniqueWork("offline").get());

        assertTrue(periodic.getTags().contains(BackgroundMainWorker.class.getName()));
        assertEquals(NetworkType.CONNECTED, periodic.getConstraints().getRequiredNetworkType());
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.getPeriodicityInfo().getRepeatIntervalMillis());

        assertTrue(offline.getTags().contains(OfflineMainWorker.class.getName()));
        assertEquals(NetworkType.NOT_REQUIRED, offline.getConstraints().getRequiredNetworkType());
        assertEquals(TimeUnit.MINUTES.toMillis(15), offline.getPeriodicityInfo().getRepeatIntervalMillis());

        // later calls in the same process keep the schedule
        ApplicationContext.reinit();
        assertEquals(periodic.getId(), single(workManager.getWorkInfosForUniqueWork("periodic").get()).getId());
    }

    private static WorkInfo single(List<WorkInfo> infos) {
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        return infos.get(0);
    }
}
