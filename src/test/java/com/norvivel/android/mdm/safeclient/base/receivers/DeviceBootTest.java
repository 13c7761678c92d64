package com.norvivel.android.mdm.safeclient.base.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.AuditLogPolicy;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The boot broadcasts reach the manifest receivers; the boot is audited.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBootTest {

    private Context context;
    private WorkManager workManager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        workManager = NewProcess.workManager(context);
        NewProcess.app();
    }

    @Test
    public void bootOfAnEnrolledDeviceForcesAConnectionAndRunsTheBootSteps() throws Exception {
        MDMWrapper.storeString(context, ActivationLogic.CODE_FILENAME, "enrolled");
        MDM.DB().setLong(Constants.Keys.ServConnectionsSinceBoot.name(), 7);
        MDM.DB().setString("AfwDaySchedule", "{\"monday\":{\"enable\":480,\"disable\":1080}}");

        boot(Intent.ACTION_BOOT_COMPLETED);

        // reinit ran: the periodic work is there
        assertEquals(1, workManager.getWorkInfosForUniqueWork("periodic").get().size());
        assertEquals(0, MDM.DB().getLong(Constants.Keys.ServConnectionsSinceBoot.name(), -1));
        assertTrue(MDMWrapper.getFlag(context, Constants.Flags.LastBootCheck.name()) > 0);
        WorkInfo pass = latest("connection-loop");
        assertEquals(WorkInfo.State.ENQUEUED, pass.getState());
        assertEquals(5000, pass.getInitialDelayMillis());
        // the day schedule is set up again
        assertEquals(1, workManager.getWorkInfosForUniqueWork("afw-periodic-schedule").get().size());

        // the forced pass takes the boot (AppService.processBoot)
        assertTrue(MDMWrapper.getFlag(context, Constants.Flags.OnBoot.name()) > 0);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        driver.setAllConstraintsMet(pass.getId());
        driver.setInitialDelayMet(pass.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(pass.getId()).get().getState());
        assertEquals(-1, MDMWrapper.getFlag(context, Constants.Flags.OnBoot.name()));

        // a second boot within four hours forces no new connection
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(pass.getId(), latest("connection-loop").getId());
    }

    @Test
    public void bootOfADeviceNotEnrolledOnlySchedules() throws Exception {
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, workManager.getWorkInfosForUniqueWork("periodic").get().size());
        assertEquals(0, workManager.getWorkInfosForUniqueWork("connection-loop").get().size());
    }

    @Test
    public void lockedBootQueuesTheCallHome() throws Exception {
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork("boot-aware").get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.SUCCEEDED, infos.get(0).getState());
        assertEquals("value", infos.get(0).getOutputData().getString("result"));
    }

    @Test
    public void theBootIsAuditedUnlessStartEventsAreSwitchedOff() throws Exception {
        try {
            AuditLogPolicy.save(new JSONObject());
            boot(Intent.ACTION_BOOT_COMPLETED);
            assertEquals(1, auditLines());

            AuditLogPolicy.save(new JSONObject().put("Start", false));
            boot(Intent.ACTION_BOOT_COMPLETED);
            assertEquals(1, auditLines());
        } finally {
            AuditLogPolicy.save(new JSONObject());
        }
    }

    private static long auditLines() {
        return ShadowLog.getLogsForTag(Constants.TAG_PREFFIX + "AUDT").stream()
                .filter(l -> l.msg.equals("AUDITLOG # Start Info boot")).count();
    }

    private void boot(String action) {
        context.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WorkInfo latest(String name) throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
        return infos.get(infos.size() - 1);
    }
}
