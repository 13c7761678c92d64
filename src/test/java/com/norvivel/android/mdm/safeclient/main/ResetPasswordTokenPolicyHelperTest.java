package com.norvivel.android.mdm.safeclient.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reset-password token policy that a server answer gives is applied on the managed device.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTokenPolicyHelperTest {

    @Test
    public void aTokenTheDeviceRefusedIsRegisteredWhenTheServerSendsItAgain() throws Exception {
        NewProcess.store();
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
        shadowOf(dpm).setDeviceOwner(admin);
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();

        // too short for the device policy manager
        ResetPasswordTokenPolicyHelper.process(db, "UseParameter", Base64.getEncoder().encodeToString(new byte[16]));
        assertFalse(dpm.isResetPasswordTokenActive(admin));

        byte[] token = new byte[32];
        Arrays.fill(token, (byte) 7);
        ResetPasswordTokenPolicyHelper.process(db, "UseParameter", Base64.getEncoder().encodeToString(token));
        assertTrue(dpm.isResetPasswordTokenActive(admin));
        assertArrayEquals(token, ResetPasswordTokenPolicyHelper.getToken());
    }
}
