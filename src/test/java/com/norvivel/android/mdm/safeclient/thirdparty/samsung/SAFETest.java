package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.base.Configuration;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.documents.Document;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.ui.KnoxLicense;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/**
 * The licence commands: every activation is refused; the refusal is stored and reported,
 * and nothing marks the licence accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class SAFETest {

    private Application app;
    private ThreadSafeEncryptedNoSQLStorage db;

    @Before
    public void setUp() throws Exception {
        NewProcess.store();
        ShadowBuild.setManufacturer("samsung");
        app = RuntimeEnvironment.getApplication();
        db = ThreadSafeEncryptedNoSQLStorage.getInstance();
    }

    @After
    public void tearDown() {
        EnterpriseDeviceManager.setEnterpriseSdkVersion("3_7");
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    private String safeConfiguration() {
        return db.getString("SAFE_CONFIGURATION", null);
    }

    @Test
    public void licenceCommandIsRefusedAndTheRefusalStored() throws Exception {
        JSONObject activate = new JSONObject().put("ref", "l1").put("package", "EnterpriseLicenseModel")
                .put("function", "activateLicenseAsync")
                .put("parameters", new JSONObject().put("knox_activation_mode", 3).put("automaticAcceptance", true)
                        .put("key", "").put("knoxLicense", "").put("knox30Key", "KEY-30").put("knox30BackwardsKey", ""));
        JSONObject command = new JSONObject().put("document", new JSONObject().put("actions", new JSONArray().put(activate)));
        Document document = new Document(MDMWrapper.getInstance(), "samsung-mdm", command, 9);
        document.execute();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS", lastBroadcast());
        assertEquals(KNOX.KnoxStatus.ErrorActivatingLicense, KNOX.getKnoxState());
        assertEquals(SAFE.LicenseActivationState.KNOX_LicenseError, SAFE.getLicenseState());
        JSONCursor reminder = db.find(Constants.Collections.Policies.toString(), Constants.Keys.ELM_ActivationReminder.toString());
        assertEquals(201, reminder.getInt("KnoxLicenseActivationReturnCode"));
        assertNotEquals(1L, db.getLong(SharedStorageUID.Names.KnoxLicenseState.toString(), 0));
        assertNotEquals(Configuration.ExtendedMDMState.SAFE4_LicenseAccepted.toString(), safeConfiguration());
    }

    @Test
    public void knoxVersionChoosesTheLicenceManagerAndEachRefusalIsStored() throws Exception {
        MDMWrapper.getInstance().getDB().setString(SharedStorageUID.Names.TemporaryKnox30Key.toString(), "KEY-30");
        MDMWrapper.getInstance().getDB().setString(SharedStorageUID.Names.TemporaryKnox30KeyBackwards.toString(), "backwards_KEY-B");

        // before Knox 2.0 a backwards key goes to the older licence manager (SAFE licence)
        EnterpriseDeviceManager.setEnterpriseSdkVersion("1_5");
        KnoxLicense.TT_activate(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.samsung.android.knox.intent.action.LICENSE_STATUS", lastBroadcast());
        assertEquals("201", db.getString(SharedStorageUID.Names.SAFE_ActivationError.toString(), null));
        assertEquals(Configuration.ExtendedMDMState.SAFE4_LicenseError.toString(), safeConfiguration());
        assertEquals(null, db.getString(Constants.Keys.KnoxLicenseUsed.toString(), null));

        // Knox 2.5 and 3.7 use the Knox licence manager and record the key used
        for (String version : new String[]{"2_5", "3_7"}) {
            EnterpriseDeviceManager.setEnterpriseSdkVersion(version);
            db.remove(Constants.Keys.KnoxLicenseUsed.toString());
            KnoxLicense.TT_activate(app);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS", lastBroadcast());
            assertEquals("KEY-30", db.getString(Constants.Keys.KnoxLicenseUsed.toString(), null));
            assertEquals(SAFE.LicenseActivationState.KNOX_LicenseError, SAFE.getLicenseState());
            assertEquals(KNOX.KnoxStatus.ErrorActivatingLicense, KNOX.getKnoxState());
        }
        assertNotEquals(Configuration.ExtendedMDMState.SAFE4_LicenseAccepted.toString(), safeConfiguration());
    }

    @Test
    public void aLicenceBroadcastFromAnotherAppIsNotDelivered() throws Exception {
        for (String kind : new String[]{"KNOX_LICENSE", "LICENSE"}) {
            Intent success = new Intent("com.samsung.android.knox.intent.action." + kind + "_STATUS")
                    .putExtra("com.samsung.android.knox.intent.extra." + kind + "_STATUS", "success")
                    .putExtra("com.samsung.android.knox.intent.extra." + kind + "_ERROR_CODE", 0);
            // as the system delivers another app's broadcast: to the exported receivers only
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(success, 0)) {
                if (receiver.activityInfo.exported) {
                    ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor().newInstance()).onReceive(app, success);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertNotEquals(Configuration.ExtendedMDMState.SAFE4_LicenseAccepted.toString(), safeConfiguration());
        assertNotEquals(KNOX.KnoxStatus.LicenseAccepted, KNOX.getKnoxState());
        assertNotEquals(1L, db.getLong(SharedStorageUID.Names.KnoxLicenseState.toString(), 0));
    }
}
