package com.norvivel.android.mdm.safeclient.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.telephony.SmsManager;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * Stored requests handled by DaemonServiceWorker.handleRequest on a service pass.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    private Application context;
    private MDMWrapper wrapper;
    private ShadowDevicePolicyManager dpm;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.workManager(context);
        NewProcess.app();
        wrapper = MDMWrapper.getInstance();
        StandInFixture.enrolledAndWaiting(context);
        dpm = shadowOf(context.getSystemService(DevicePolicyManager.class));
        dpm.setActiveAdmin(MDMDeviceAdminReceiver.getComponentName(context));
    }

    @Test
    public void theRequestTypesDoWhatTheDaemonSays() throws Exception {
        request("{\"type\":\"Lock\",\"code\":\"24680\"}");
        pass();
        assertEquals("24680", dpm.getLastSetPassword());
        assertTrue(context.getSystemService(KeyguardManager.class).isKeyguardLocked());

        // unlock clears the password; the security code is replaced and shown; the confirmed
        // number is kept; a new SIM sends the feedback SMS and prepares the wipe (IMSI_CHECK 3)
        wrapper.setSecurityCode("11111");
        wrapper.sharedStorage.putInt("IMSI_CHECK", 3);
        wrapper.setFeedbackSMS("+4900000");
        wrapper.getDB().setString("stored_sim", "old-sim");
        ShadowBuild.setRadioVersion("1.0"); // the IMSI is made from build values, the radio's among them
        request("{\"type\":\"Unlock\"}");
        request("{\"type\":\"ResetSecurityCode\"}");
        request("{\"type\":\"MSISDN_CONFIRMATION\",\"code\":\"+4912345\"}");
        pass();

        assertEquals("", dpm.getLastSetPassword());
        String code = wrapper.getSecurityCode();
        assertNotEquals("11111", code);
        Notification reset = notification(1);
        assertTrue(reset.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("(" + code + ")"));
        assertEquals("+4912345", wrapper.getDB().getString(Constants.Keys.LastConfirmedMSISDN.toString(), null));
        assertEquals("+4900000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(wrapper.getFlag(Constants.SIM_CHANGE_FLAG) > 0);
        assertNotNull(notification(Constants.SIM_CHANGE_WARNING));

        // Connect forces a connection attempt in the same pass (which takes the code's notice away)
        long before = System.currentTimeMillis();
        request("{\"type\":\"Connect\"}");
        pass();
        assertTrue(wrapper.getFlag("last_connection_loop") >= before);

        // wipe is marked, forced through a connection, and done by the post actions
        wrapper.storeState(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
        request("{\"type\":\"Wipe\"}");
        pass();
        assertEquals(1, dpm.getWipeCalledTimes());
        assertEquals("-1", wrapper.getDB().getString(Constants.Keys.WipeState.toString(), null));
    }

    private void request(String json) throws Exception {
        wrapper.getDB().push(Constants.REQUESTS_TABLE_NAME, new JSONObject(json).toString(), 0);
    }

    private Notification notification(int id) {
        for (android.service.notification.StatusBarNotification n
                : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == id) {
                return n.getNotification();
            }
        }
        throw new AssertionError("no notification " + id);
    }

    private void pass() {
        StandInFixture.servicePass(context);
    }
}
