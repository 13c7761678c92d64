package com.norvivel.android.mdm.safeclient.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.norvivel.android.mdm.safeclient.StandInFixture;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import standin.mdm.ManagementServer;

/**
 * After an enrolment, the service pass makes the first engine.php POST, which
 * registers the device; what that POST reports.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MDMDataGatheringTest {
    private Context context;
    private StandInFixture standIn;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        standIn = new StandInFixture();
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    @Test
    public void firstServicePassRegistersTheDeviceAndItsReportHoldsTheGatheredParameters() throws Exception {
        standIn.server.setIntervals(30, 60, 5, -1);
        standIn.enrol(context);

        StandInFixture.servicePass(context);

        String imei = StandInFixture.imei(context);
        assertTrue(standIn.server.isRegistered(imei));
        MDMWrapper wrapper = MDMWrapper.getInstance();
        assertEquals(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION, wrapper.loadState());
        assertEquals(30, wrapper.getServerConnectionInterval());
        assertEquals(wrapper.getLastConnectionTime() + 30 * 60 * 1000L, wrapper.getNextConnectionTime());

        Map<String, String> report = standIn.server.getDevice(imei).report;
        assertEquals(StandInFixture.PASSWORD, report.get("pwd"));
        assertEquals(Build.MODEL, report.get("model"));
        assertEquals(Build.MANUFACTURER, report.get("manufacturer"));
        assertNotNull(report.get("session_key"));
        assertNotNull(report.get("afw_status"));
        assertNotNull(report.get("pm_interactive"));
        assertNotNull(report.get("is_kme_device"));
        assertNotNull(report.get("activated_with_version"));
        assertTrue(report.get("applist2").contains(context.getPackageName() + ":"));
        assertNotNull(new JSONObject(report.get("device_configurations")).getString("securityPatch"));

        // the next pass comes on the server's interval, and sends an unchanged app list no more
        StandInFixture.servicePass(context);
        assertEquals(1, standIn.server.getDevice(imei).connections);
        wrapper.setLastConnectionTime(System.currentTimeMillis() - 31 * 60 * 1000L);
        StandInFixture.lastLoopLongAgo(context);
        StandInFixture.servicePass(context);
        ManagementServer.Device device = standIn.server.getDevice(imei);
        assertEquals(2, device.connections);
        assertFalse(device.report.containsKey("applist2"));
    }

    @Test
    public void nextConnectionTimeIsTheDateTheServerGives() throws Exception {
        long date = System.currentTimeMillis() / 1000 + 7200;
        standIn.server.setIntervals(30, 60, 5, date);
        standIn.enrol(context);
        StandInFixture.servicePass(context);
        assertEquals(date * 1000, MDMWrapper.getInstance().getNextConnectionTime());
    }

    @Test
    public void serverErrorWrongPasswordAndNoNetworkEachTakeTheirBranch() throws Exception {
        standIn.enrol(context);
        StandInFixture.servicePass(context);
        MDMWrapper wrapper = MDMWrapper.getInstance();

        standIn.server.setUnavailable(true);
        wrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
        StandInFixture.lastLoopLongAgo(context);
        StandInFixture.servicePass(context);
        assertEquals(MDMWrapper.HiddenState.WAITING_AFTER_CONNECTION_ERROR, wrapper.loadState());
        standIn.server.setUnavailable(false);

        standIn.server.setPassword("changed");
        wrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
        StandInFixture.lastLoopLongAgo(context);
        StandInFixture.servicePass(context);
        assertEquals(MDMWrapper.HiddenState.WAITING_AFTER_CONNECTION_ERROR, wrapper.loadState());
        assertTrue(standIn.server.getRejected().contains("engine.php " + StandInFixture.imei(context)));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        wrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
        StandInFixture.lastLoopLongAgo(context);
        StandInFixture.servicePass(context);
        assertEquals(MDMWrapper.HiddenState.WITHOUT_NETWORK, wrapper.loadState());
    }
}
