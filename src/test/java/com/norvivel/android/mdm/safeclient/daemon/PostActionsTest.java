package com.norvivel.android.mdm.safeclient.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.ui.ClientRemovedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The post actions at the end of a stable service pass, and the client-removed screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {

    private Application context;
    private MDMWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.workManager(context);
        NewProcess.app();
        wrapper = MDMWrapper.getInstance();
        StandInFixture.enrolledAndWaiting(context);
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(MDMDeviceAdminReceiver.getComponentName(context));
    }

    @Test
    public void aDeactivationAndAnUninstallRunAtTheEndOfAPass() {
        wrapper.getDB().setString(Constants.Keys.DeactivateState.toString(), "2");
        wrapper.getDB().setString(Constants.Keys.UninstallState.toString(), "1");

        pass();

        // deactivated: activation forgotten, client back to its first run, admin rights dropped
        assertNull(MDMWrapper.loadString(context, ActivationLogic.CODE_FILENAME));
        assertEquals(MDMWrapper.HiddenState.FIRST_RUN, wrapper.loadState());
        assertTrue(wrapper.getFlag(Constants.Flags.LastDeactivation.toString()) > 0);
        assertTrue(wrapper.getFlag(Constants.Flags.AdminRightsRemoved.toString()) > 0);
        assertFalse(context.getSystemService(DevicePolicyManager.class).isAdminActive(MDMDeviceAdminReceiver.getComponentName(context)));

        // the uninstall notification opens the client-removed screen
        Intent opened = null;
        for (StatusBarNotification n : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == 1023) {
                opened = shadowOf(n.getNotification().contentIntent).getSavedIntent();
            }
        }
        assertEquals(ClientRemovedActivity.class.getName(), opened.getComponent().getClassName());

        // its continue button asks the system to uninstall the client
        ClientRemovedActivity screen = Robolectric.buildActivity(ClientRemovedActivity.class, opened).setup().get();
        screen.findViewById(R.id.b_continue).performClick();
        assertNull(wrapper.getDB().getString(Constants.Keys.UninstallState.toString(), null));
        Intent delete = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + context.getPackageName(), delete.getDataString());
    }

    private void pass() {
        StandInFixture.servicePass(context);
    }
}
