package com.norvivel.android.mdm.safeclient.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stored password, lock and screen-timeout policy is applied to DevicePolicyManager
 * when the policies are applied after a connection, and applied again only when it changed.
 */
@RunWith(RobolectricTestRunner.class)
public class MDMWrapperPoliciesTest {
    private Context context;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.app();
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = MDMDeviceAdminReceiver.getComponentName(context);
        shadowOf(dpm).setActiveAdmin(admin);
    }

    /** As MDMServerConnection keeps a policy of the engine.php answer, then applies them. */
    private void receive(String policy) throws Exception {
        MDM.DB().upsert("POLICY_Password", new JSONCursor(policy), true);
        MDMWrapper.getInstance().applyPolicies(new MDMDeviceInfo(context));
    }

    @Test
    public void storedPasswordPolicyIsAppliedAndAgainOnlyWhenChanged() throws Exception {
        receive("{\"type\":\"Password\",\"minlength\":6,\"maxtimeout\":5,\"attempts\":8,\"timeout\":10}");

        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertEquals(5 * 60 * 1000L, dpm.getMaximumTimeToLock(admin));
        assertEquals(8, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertTrue(dpm.getPasswordQuality(admin) >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        assertEquals(10 * 60 * 1000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(2, MDM.DB().getLong(Constants.Keys.PasswordPolicyState.toString(), 0));

        // the same policy again: what was changed on the device since stays
        dpm.setPasswordMinimumLength(admin, 4);
        receive("{\"type\":\"Password\",\"minlength\":6,\"maxtimeout\":5,\"attempts\":8,\"timeout\":10}");
        assertEquals(4, dpm.getPasswordMinimumLength(admin));

        receive("{\"type\":\"Password\",\"minlength\":9,\"maxtimeout\":5,\"attempts\":8,\"timeout\":10}");
        assertEquals(9, dpm.getPasswordMinimumLength(admin));
    }
}
