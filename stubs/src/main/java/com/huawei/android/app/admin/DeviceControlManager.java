/*
 * Stand-in for the Huawei device SDK type of the same name, on these machines, where no Huawei device
 * exists: it keeps what the calls set in DeviceAdminApi and answers from it.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceControlManager {

    public DeviceControlManager() {
        DeviceAdminApi.check();
    }

    public boolean isRooted(ComponentName admin) {
        DeviceAdminApi.admin(admin);
        return false;
    }

    /** The stand-in has no device to restart: it counts the requests. */
    public void rebootDevice(ComponentName admin) {
        Object count = DeviceAdminApi.value("rebootDevice");
        DeviceAdminApi.set(admin, "rebootDevice", count == null ? 1 : (Integer) count + 1);
    }

    public void setDefaultLauncher(ComponentName admin, String packageName, String className) {
        DeviceAdminApi.set(admin, "defaultLauncher", packageName + "/" + className);
    }

    public void clearDefaultLauncher(ComponentName admin) {
        DeviceAdminApi.set(admin, "defaultLauncher", null);
    }

    public boolean installCertificateWithType(ComponentName admin, int type, byte[] certBuffer, String name,
                                              String password, int flag, boolean requestAccess) {
        if (certBuffer == null || certBuffer.length == 0)
            return false;
        return DeviceAdminApi.add(admin, "certificates", java.util.Collections.singletonList(name));
    }

    public void setSilentActiveAdmin(ComponentName admin) {
        DeviceAdminApi.set(admin, "silentActiveAdmin", admin.flattenToString());
    }

    public void turnOnGPS(ComponentName admin, boolean on) {
        DeviceAdminApi.set(admin, "gps", on);
    }
}
