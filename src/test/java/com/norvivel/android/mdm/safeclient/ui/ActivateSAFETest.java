package com.norvivel.android.mdm.safeclient.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Configuration;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KNOX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

/**
 * The licence screen activates the stored Knox key; the licence is refused, so the screen
 * gives up the activation and goes back to the start.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivateSAFETest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        NewProcess.store();
        ShadowBuild.setManufacturer("samsung");
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void continueActivatesTheKeyAndTheRefusalCancels() throws Exception {
        MDMWrapper.getInstance().getDB().setString(SharedStorageUID.Names.TemporaryKnox30Key.toString(), "KEY-30");
        ActivateSAFE screen = Robolectric.buildActivity(ActivateSAFE.class).setup().get();
        ((Button) screen.findViewById(R.id.b_continue)).performClick();

        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());
        assertEquals(KNOX.KnoxStatus.ErrorActivatingLicense, KNOX.getKnoxState());
        assertEquals(Configuration.ExtendedMDMState.SAFE4_LicenseActivationUnsupported.toString(),
                MDMWrapper.getInstance().getDB().getString("SAFE_CONFIGURATION", null));
    }
}
