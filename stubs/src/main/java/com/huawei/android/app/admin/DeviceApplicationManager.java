/*
 * Stand-in for the Huawei device SDK type of the same name, on these machines, where no Huawei device
 * exists: it keeps what the calls set in DeviceAdminApi and answers from it.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceApplicationManager {

    public DeviceApplicationManager() {
        DeviceAdminApi.check();
    }

    public void addDisallowedRunningApp(ComponentName admin, ArrayList<String> packages) {
        DeviceAdminApi.add(admin, "disallowedRunningApp", packages);
    }

    public void removeDisallowedRunningApp(ComponentName admin, List<String> packages) {
        DeviceAdminApi.remove(admin, "disallowedRunningApp", packages);
    }

    public List<String> getDisallowedRunningApp(ComponentName admin) {
        return DeviceAdminApi.get(admin, "disallowedRunningApp");
    }

    public boolean addIgnoreFrequentRelaunchAppList(ComponentName admin, ArrayList<String> packages) {
        return DeviceAdminApi.add(admin, "ignoreFrequentRelaunchApp", packages);
    }

    public boolean addInstallPackageBlackList(ComponentName admin, ArrayList<String> packages) {
        return DeviceAdminApi.add(admin, "installPackageBlackList", packages);
    }

    public void removeInstallPackageBlackList(ComponentName admin, ArrayList<String> packages) {
        DeviceAdminApi.remove(admin, "installPackageBlackList", packages);
    }

    public List<String> getInstallPackageBlackList(ComponentName admin) {
        return DeviceAdminApi.get(admin, "installPackageBlackList");
    }

    public void addPersistentApp(ComponentName admin, ArrayList<String> packages) {
        DeviceAdminApi.add(admin, "persistentApp", packages);
    }

    public void removePersistentApp(ComponentName admin, ArrayList<String> packages) {
        DeviceAdminApi.remove(admin, "persistentApp", packages);
    }
}
