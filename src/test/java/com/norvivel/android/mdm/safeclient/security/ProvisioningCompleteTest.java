package com.norvivel.android.mdm.safeclient.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.ui.DefaultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's PROFILE_PROVISIONING_COMPLETE to the manifest's device-admin receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningCompleteTest {

    private static final String PAYLOAD = "QR:4321,https://127.0.0.1,mdm,8443,secret,,act-1,0,55555";

    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.workManager(context);
        NewProcess.app();
        // the system holds the permission the receiver asks of its sender
        shadowOf(context).grantPermissions(Manifest.permission.BIND_DEVICE_ADMIN);
        // provisioning made the app the work profile's owner
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setProfileOwner(MDMDeviceAdminReceiver.getComponentName(context));
    }

    @Test
    public void provisioningCompleteStoresTheActivationOnce() {
        provisioningComplete(PAYLOAD);

        assertTrue(MDMWrapper.hasFlag(context, Constants.Flags.ProvisioningDone.toString()));
        String stored = MDMWrapper.loadString(context, ActivationLogic.CODE_FILENAME);
        assertEquals(ActivationPayload.parse(PAYLOAD).serialize(), stored);
        assertEquals(DefaultActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        // a second callback does nothing
        MDMWrapper.removeString(ActivationLogic.CODE_FILENAME);
        provisioningComplete(PAYLOAD);
        assertNull(MDMWrapper.loadString(context, ActivationLogic.CODE_FILENAME));
    }

    private void provisioningComplete(String activation) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("activation", activation);
        Intent intent = new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
