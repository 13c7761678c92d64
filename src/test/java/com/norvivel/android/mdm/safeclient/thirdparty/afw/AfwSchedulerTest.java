package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.receivers.AfwDayScheduleWorker;
import com.norvivel.android.mdm.safeclient.base.receivers.AfwPeriodicScheduleWorker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The day schedule (enable and suspend apps at times of day) and its workers.
 */
@RunWith(RobolectricTestRunner.class)
public class AfwSchedulerTest {

    private Context context;
    private WorkManager workManager;
    private TimeZone zone;

    @Before
    public void setUp() {
        // local time is noon whenever the test runs, so no day or time of day is passed meanwhile
        zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600_000L - System.currentTimeMillis() % 86_400_000L), "Noon"));
        context = RuntimeEnvironment.getApplication();
        workManager = NewProcess.workManager(context);
        MDM.DB().remove("AfwDaySchedule");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void dailyWorkerSetsUpTomorrowsWindow() throws Exception {
        assertFalse(AfwScheduler.isScheduled());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        String day = new SimpleDateFormat("EEEE", Locale.US).format(tomorrow.getTime()).toLowerCase(Locale.US);
        assertEquals(day, AfwScheduler.getNextDayName());

        store(day, 8 * 60, 18 * 60 + 30);
        assertTrue(AfwScheduler.isScheduled());
        runDailyWorker();

        Calendar midnight = (Calendar) tomorrow.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(tomorrow.getTime());

        WorkInfo enable = single("afw-day-enable-" + date);
        WorkInfo disable = single("afw-day-disable-" + date);
        assertTrue(enable.getTags().contains(AfwDayScheduleWorker.class.getName()));
        long now = System.currentTimeMillis();
        assertEquals(midnight.getTimeInMillis() + 8 * 3600_000L - now, enable.getInitialDelayMillis(), 60_000);
        assertEquals(midnight.getTimeInMillis() + (18 * 60 + 30) * 60_000L - now, disable.getInitialDelayMillis(), 60_000);
    }

    @Test
    public void aDayWithoutBothTimesGetsNoWindow() throws Exception {
        String day = AfwScheduler.getNextDayName();
        store(day, 8 * 60, 0);
        runDailyWorker();
        assertEquals(0, workManager.getWorkInfosByTag(AfwDayScheduleWorker.class.getName()).get().size());
    }

    @Test
    public void runStartsTheDailyWorkerAndTodaysRemainingTimes() throws Exception {
        String today = new SimpleDateFormat("EEEE", Locale.US).format(Calendar.getInstance().getTime()).toLowerCase(Locale.US);
        // 00:01 has passed and 23:59 is still ahead
        store(today, 1, 24 * 60 - 1);

        AfwScheduler.run();

        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime());
        assertEquals(1, workManager.getWorkInfosForUniqueWork("afw-periodic-schedule").get().size());
        assertEquals(0, workManager.getWorkInfosForUniqueWork("afw-day-enable-" + date).get().size());
        assertEquals(1, workManager.getWorkInfosForUniqueWork("afw-day-disable-" + date).get().size());
    }

    private void store(String day, int enable, int disable) throws Exception {
        JSONObject schedule = new JSONObject().put(day, new JSONObject().put("enable", enable).put("disable", disable));
        MDM.DB().setString("AfwDaySchedule", schedule.toString());
    }

    private void runDailyWorker() {
        TestWorkerBuilder.from(context, AfwPeriodicScheduleWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    private WorkInfo single(String name) throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
        assertEquals(1, infos.size());
        return infos.get(0);
    }
}
