package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.tools.Base64;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.ui.ActivateUMC;
import com.norvivel.android.mdm.safeclient.ui.DefaultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

/**
 * The KME/UMC client starts ActivateUMC with the activation and the secret; KME_Setup enrols
 * the device and finalizes the activation.
 */
@RunWith(RobolectricTestRunner.class)
public class KME_SetupTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        NewProcess.store();
        ShadowBuild.setManufacturer("samsung");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void activateUmcRunsKmeSetupToFinalizeActivation() throws Exception {
        String activation = Base64.encodeBytes("1234,https://127.0.0.1,mdm,8443,pw,,ACTIVATION,0,55555".getBytes());
        Intent start = new Intent(app, ActivateUMC.class)
                .putExtra("activation", "{\"legacyActivation\":\"" + activation + "\"}")
                .putExtra("secret", "s3cr3t");
        Robolectric.buildActivity(ActivateUMC.class, start).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent enroll = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.sec.enterprise.knox.intent.action.ENROLL".equals(sent.getAction())) {
                enroll = sent;
            }
        }
        assertEquals("s3cr3t", enroll.getStringExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET"));
        String stored = MDMWrapper.loadString(app, ActivationLogic.CODE_FILENAME);
        assertTrue(stored, stored.contains("1234,https://127.0.0.1,mdm,8443,pw,,"));
        assertTrue(stored, !stored.contains("ACTIVATION"));
        assertTrue(MDMWrapper.getFlag(app, Constants.Flags.KME_Setup.toString()) > 0);
        assertEquals(DefaultActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
