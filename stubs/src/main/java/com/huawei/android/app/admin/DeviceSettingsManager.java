/*
 * Stand-in for the Huawei device SDK type of the same name, on these machines, where no Huawei device
 * exists: it keeps what the calls set in DeviceAdminApi and answers from it.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceSettingsManager {

    public DeviceSettingsManager() {
        DeviceAdminApi.check();
    }

    public boolean setEchoPasswordDisabled(ComponentName admin, boolean disabled) {
        return DeviceAdminApi.set(admin, "echoPasswordDisabled", disabled);
    }
}
