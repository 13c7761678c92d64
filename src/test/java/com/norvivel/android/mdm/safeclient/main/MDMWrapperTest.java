package com.norvivel.android.mdm.safeclient.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.helpers.FlagHelper;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The state, flag, activation and SMS rules the daemon and the connection rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MDMWrapperTest {

    private Context context;
    private MDMWrapper wrapper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wrapper = MDMWrapper.getInstance();
    }

    @Test
    public void stateIsKeptAsTheStateFlagAndAFreshInstallIsFirstRun() {
        assertEquals(MDMWrapper.HiddenState.FIRST_RUN, wrapper.loadState());

        wrapper.storeState(MDMWrapper.HiddenState.WAITING_AFTER_CONNECTION_ERROR);
        assertTrue(new File(context.getFilesDir(), MDMWrapper.getFlagFilename(Constants.HIDDEN_STATE_FLAG)).exists());
        assertEquals(MDMWrapper.HiddenState.WAITING_AFTER_CONNECTION_ERROR, MDMWrapper.getInstance().loadState());

        // the daemon's deleteFlags removes the flag "state": the client starts again
        wrapper.removeFlag(Constants.HIDDEN_STATE_FLAG);
        assertEquals(MDMWrapper.HiddenState.FIRST_RUN, wrapper.loadState());
    }

    @Test
    public void flagsAreTimestampsAndNegativeWhenAbsent() {
        String name = Constants.Flags.ReInstall.toString();
        assertTrue(wrapper.getFlag(name) < 0);
        assertFalse(MDMWrapper.hasFlag(context, name));

        long before = System.currentTimeMillis();
        MDMWrapper.setFlag(name, context);
        long at = wrapper.getFlag(name);
        assertTrue(at >= before && at <= System.currentTimeMillis());
        assertTrue(MDMWrapper.hasFlag(context, name));
        assertTrue(FlagHelper.has(Constants.Flags.ReInstall));

        // picking takes the flag once
        assertTrue(wrapper.pickFlag(Constants.Flags.ReInstall));
        assertFalse(wrapper.pickFlag(Constants.Flags.ReInstall));
        assertTrue(MDMWrapper.getFlag(context, name) < 0);

        wrapper.setFlag(name);
        MDMWrapper.removeFlag(name, context);
        assertTrue(wrapper.getFlag(name) < 0);
    }

    @Test
    public void activationStoresTheServerRecordTheConnectionReads() throws Exception {
        wrapper.activate("https://127.0.0.1", "secret", "mdm", "8443", "24680", "7");

        JSONCursor settings = wrapper.getDB().find(Constants.SERVER_URL_KEY);
        assertEquals("https://127.0.0.1:8443/mdm", settings.getString("url"));
        assertEquals("secret", settings.getString("password"));
        assertEquals("24680", wrapper.getSecurityCode());

        // a response without web (B.04) keeps the record; a new activation URL replaces it
        wrapper.activate("", "", "", "", null, null);
        assertEquals("https://127.0.0.1:8443/mdm", wrapper.getDB().find(Constants.SERVER_URL_KEY).getString("url"));
        wrapper.activate(MDMWrapper.generateFullActivationURL("https://127.0.0.1", "", "other", "9443"), "new", null);
        settings = wrapper.getDB().find(Constants.SERVER_URL_KEY);
        assertEquals("https://127.0.0.1:9443/other", settings.getString("url"));
        assertEquals("new", settings.getString("password"));

        // starting again from FIRST_RUN forgets the server, not the security code
        wrapper.resetEverything();
        assertNull(wrapper.getDB().find(Constants.SERVER_URL_KEY));
        assertEquals("24680", wrapper.getSecurityCode());
    }

    @Test
    public void forceConnectionSetsTheFlagAndEnqueuesTheConnectionLoop() throws Exception {
        NewProcess.workManager(context);

        MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnManualConnection, true);

        assertTrue(wrapper.getFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString()) > 0);
        assertTrue(wrapper.getDB().getLong(Constants.Keys.LastManualForceConnect.name(), 0) > 0);
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("connection-loop").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }
}
