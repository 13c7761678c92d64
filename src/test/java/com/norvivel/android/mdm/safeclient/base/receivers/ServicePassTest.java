package com.norvivel.android.mdm.safeclient.base.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.work.ListenableWorker;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.main.MDMServiceClient;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One pass of the connection-loop worker, and the back-off after a failed connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicePassTest {

    private Context context;
    private MDMWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.workManager(context);
        NewProcess.app();
        wrapper = MDMWrapper.getInstance();
        StandInFixture.simAlreadySeen(context);
    }

    @Test
    public void aPassOnADeviceNotEnrolledStops() {
        assertEquals("notEnrolled", pass());
        assertEquals(-1, MDM.DB().getLong(Constants.Keys.LastServiceLoopFinishedAt.name(), -1));
    }

    @Test
    public void aPassOnAnEnrolledDeviceEvolvesAndStoresTheNextState() {
        MDMWrapper.storeString(context, ActivationLogic.CODE_FILENAME, "enrolled");
        wrapper.storeState(MDMWrapper.HiddenState.WITHOUT_NETWORK);
        wrapper.setLastConnectionTime(System.currentTimeMillis());

        assertEquals("value", pass());

        // the network is up, no connection is due yet
        assertEquals(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION, wrapper.loadState());
        assertTrue(MDM.DB().getLong(Constants.Keys.LastServiceLoopFinishedAt.name(), -1) > 0);
    }

    @Test
    public void afterAFailedConnectionTheNextWaitsFiveMinutesPerAttempt() throws Exception {
        MDMWrapper.storeString(context, ActivationLogic.CODE_FILENAME, "enrolled");

        // 4 attempts: 20 minutes, doubled after more than one server error
        MDM.DB().setLong(Constants.Keys.ServerErrorCount.name(), 3);
        assertAttempt(35 * 60, false);
        assertAttempt(45 * 60, true);

        // tripled after more than ten
        MDM.DB().setLong(Constants.Keys.ServerErrorCount.name(), 11);
        assertAttempt(45 * 60, false);
        assertAttempt(65 * 60, true);
    }

    @Test
    public void aRoamingDeviceWithoutRoamingConnectionsWaitsAndKeepsAForcedConnection() throws Exception {
        MDMWrapper.storeString(context, ActivationLogic.CODE_FILENAME, "enrolled");
        wrapper.storeState(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
        wrapper.setServerRoamingConnectionInterval(0);
        context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo().setRoaming(true);

        // each pass ends: the roaming check counts as a connection loop, so the next waits 60 s
        assertEquals("value", passWithin(30));
        assertEquals(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION, wrapper.loadState());
        assertTrue(wrapper.getFlag("last_connection_loop") > 0);

        MDMWrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString(), context);
        assertEquals("value", passWithin(30));
        assertEquals(MDMWrapper.HiddenState.CONNECTING, wrapper.loadState());
        assertTrue(wrapper.getFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString()) > 0);
    }

    @Test
    public void aNewSecurityCodeRequestIsHandledOnceAndThePassEnds() throws Exception {
        MDMWrapper.storeString(context, ActivationLogic.CODE_FILENAME, "enrolled");
        wrapper.storeState(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
        wrapper.setLastConnectionTime(System.currentTimeMillis());
        MDMWrapper.setFlag(MDMServiceClient.UserRequests.NEW_SECURITY_CODE_ENTERED.toString(), context);

        assertEquals("value", passWithin(30));
        assertEquals(-1, wrapper.getFlag(MDMServiceClient.UserRequests.NEW_SECURITY_CODE_ENTERED.toString()));
    }

    private String passWithin(int seconds) throws Exception {
        return Executors.newSingleThreadExecutor().submit(this::pass).get(seconds, TimeUnit.SECONDS);
    }

    private void assertAttempt(long secondsSinceLastLoop, boolean attempted) throws Exception {
        wrapper.storeState(MDMWrapper.HiddenState.WAITING_AFTER_CONNECTION_ERROR);
        wrapper.setNumConnectionAttempts(4);
        long lastLoop = System.currentTimeMillis() - secondsSinceLastLoop * 1000;
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), MDMWrapper.getFlagFilename("last_connection_loop")))) {
            out.write(Long.toString(lastLoop));
        }
        pass();
        // a connection attempt notes its time; without a server it ends in the error state again
        assertEquals(attempted, wrapper.getFlag("last_connection_loop") > lastLoop);
        assertEquals(MDMWrapper.HiddenState.WAITING_AFTER_CONNECTION_ERROR, wrapper.loadState());
    }

    private String pass() {
        ListenableWorker.Result result = StandInFixture.servicePass(context);
        return ((ListenableWorker.Result.Success) result).getOutputData().getString("result");
    }
}
