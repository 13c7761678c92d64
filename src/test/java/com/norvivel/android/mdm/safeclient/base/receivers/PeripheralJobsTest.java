package com.norvivel.android.mdm.safeclient.base.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.ConnectionChangePolicy;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The connectivity change, anti-doze jobs and account re-authentication, through the manifest
 * receivers and the job service.
 */
@RunWith(RobolectricTestRunner.class)
public class PeripheralJobsTest {

    private Context context;
    private WorkManager workManager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        workManager = NewProcess.workManager(context);
        NewProcess.app();
    }

    @Test
    public void goingOfflineRunsTheOfflineDocumentOnce() throws Exception {
        ConnectionChangePolicy.setCurrentPolicy(new JSONObject()
                .put("Offline", new JSONObject().put("name", "generic").put("content", new JSONObject())));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        String status = ConnectionChangePolicy.buildStatus();
        assertTrue(status, status.startsWith("Offline:"));
    }

    @Test
    public void antiDozeJobsTriggerThePassOrTheGpsWorker() throws Exception {
        AntiDozeService service = Robolectric.buildService(AntiDozeService.class).create().get();

        service.onHandleWork(new Intent(WakefulIntentService.Type.DailyService.name()));
        List<WorkInfo> pass = workManager.getWorkInfosForUniqueWork("connection-loop").get();
        assertEquals(1, pass.size());
        assertEquals(5000, pass.get(0).getInitialDelayMillis());

        service.onHandleWork(new Intent(WakefulIntentService.Type.GPS_Service.name()));
        assertEquals(1, workManager.getWorkInfosForUniqueWork("gps-worker").get().size());

        // an action that is no job type is dropped
        service.onHandleWork(new Intent("SomethingElse"));
        assertEquals(1, workManager.getWorkInfosForUniqueWork("connection-loop").get().size());
    }

    @Test
    public void accountReauthenticationSetsTheFlagTheNextReportSends() {
        assertEquals(-1, MDMWrapper.getFlag(context, Constants.Flags.ACCOUNT_REAUTH_REQUIRED.name()));
        context.sendBroadcast(new Intent("com.google.android.gms.auth.ACCOUNT_REAUTH_REQUIRED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MDMWrapper.getFlag(context, Constants.Flags.ACCOUNT_REAUTH_REQUIRED.name()) > 0);
    }
}
