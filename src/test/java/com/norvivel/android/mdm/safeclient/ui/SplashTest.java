package com.norvivel.android.mdm.safeclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher starts Splash, which routes to one screen and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        NewProcess.store();
        app = RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    private String launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        assertEquals(Splash.class, cls);
        Activity splash = Robolectric.buildActivity(cls, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routesFreshEnrolledSimChangedAndRemovedClients() throws Exception {
        assertEquals(EnrollmentActivity.class.getName(), launch());

        MDMWrapper.storeString(app, ActivationLogic.CODE_FILENAME, "QR:1234,https://127.0.0.1,mdm,8443,pw,,1,0,55555");
        MDMWrapper.getInstance().storeState(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
        assertEquals(DefaultActivity.class.getName(), launch());

        MDMWrapper.getInstance().storeState(MDMWrapper.HiddenState.DEACTIVATED);
        assertEquals(EnrollmentActivity.class.getName(), launch());

        MDMWrapper.getInstance().setFlag("SIM_CHANGE_FLAG");
        assertEquals(SimChanged.class.getName(), launch());

        MDMWrapper.getInstance().getDB().setString(Constants.Keys.UninstallState.toString(), "1");
        assertEquals(ClientRemovedActivity.class.getName(), launch());
    }
}
