package com.norvivel.android.mdm.safeclient.daemon;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.huawei.android.app.admin.DeviceAdminApi;
import com.norvivel.android.mdm.safeclient.NewProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The reboot request on a Huawei device (its maker matched in any letter case) reboots through
 * HuaweiHelper; another maker, without device owner rights, does not reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class HuaweiRebootTest {

    @Before
    public void setUp() throws Exception {
        NewProcess.app();
    }

    private static int reboots() {
        Object count = DeviceAdminApi.value("rebootDevice");
        return count == null ? 0 : (Integer) count;
    }

    @Test
    public void huaweiRebootGoesThroughTheDeviceAdminApi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int before = reboots();

        ShadowBuild.setManufacturer("HUAWEI");
        RebootHelper.reboot(context);
        ShadowBuild.setManufacturer("huawei");
        RebootHelper.reboot(context);
        assertEquals(before + 2, reboots());

        ShadowBuild.setManufacturer("Google");
        RebootHelper.reboot(context);
        assertEquals(before + 2, reboots());
    }
}
