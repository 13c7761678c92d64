/*
 * Stand-in for the Huawei device SDK type of the same name, on these machines, where no Huawei device
 * exists: it keeps what the calls set in DeviceAdminApi and answers from it.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceTelephonyManager {

    public DeviceTelephonyManager() {
        DeviceAdminApi.check();
    }

    public boolean setSlot2Disable(ComponentName admin, boolean disabled) {
        return DeviceAdminApi.set(admin, "slot2Disabled", disabled);
    }

    public boolean setSlot2DataDisable(ComponentName admin, boolean disabled) {
        return DeviceAdminApi.set(admin, "slot2DataDisabled", disabled);
    }
}
