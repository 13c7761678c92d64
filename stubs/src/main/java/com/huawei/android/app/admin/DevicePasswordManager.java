/*
 * Stand-in for the Huawei device SDK type of the same name, on these machines, where no Huawei device
 * exists: it keeps what the calls set in DeviceAdminApi and answers from it.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DevicePasswordManager {

    public DevicePasswordManager() {
        DeviceAdminApi.check();
    }

    public void setPasswordChangeExtendTime(ComponentName admin, long time) {
        DeviceAdminApi.set(admin, "passwordChangeExtendTime", time);
    }

    public void setPasswordNumSequenceMaxLength(ComponentName admin, int length) {
        DeviceAdminApi.set(admin, "passwordNumSequenceMaxLength", length);
    }

    public void setPasswordRepeatMaxLength(ComponentName admin, int length) {
        DeviceAdminApi.set(admin, "passwordRepeatMaxLength", length);
    }
}
