/*
 * Stand-in for the Huawei device SDK type of the same name, on these machines, where no Huawei device
 * exists: it keeps what the calls set in DeviceAdminApi and answers from it.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DevicePackageManager {

    public DevicePackageManager() {
        DeviceAdminApi.check();
    }

    public void addDisabledDeactivateMdmPackages(ComponentName admin, ArrayList<String> packages) {
        DeviceAdminApi.add(admin, "disabledDeactivateMdmPackages", packages);
    }

    public void removeDisabledDeactivateMdmPackages(ComponentName admin, ArrayList<String> packages) {
        DeviceAdminApi.remove(admin, "disabledDeactivateMdmPackages", packages);
    }

    public void addDisallowedUninstallPackages(ComponentName admin, ArrayList<String> packages) {
        DeviceAdminApi.add(admin, "disallowedUninstallPackages", packages);
    }

    public void addInstallPackageWhiteList(ComponentName admin, ArrayList<String> packages) {
        DeviceAdminApi.add(admin, "installPackageWhiteList", packages);
    }

    public void removeInstallPackageWhiteList(ComponentName admin, ArrayList<String> packages) {
        DeviceAdminApi.remove(admin, "installPackageWhiteList", packages);
    }

    public List<String> getInstallPackageWhiteList(ComponentName admin) {
        return DeviceAdminApi.get(admin, "installPackageWhiteList");
    }

    public void disableInstallSource(ComponentName admin, ArrayList<String> sources) {
        DeviceAdminApi.add(admin, "disabledInstallSources", sources);
    }

    public void clearPackageData(ComponentName admin, String packageName) {
        DeviceAdminApi.add(admin, "clearedPackageData", java.util.Collections.singletonList(packageName));
    }

    public void installPackage(ComponentName admin, String packagePath) {
        DeviceAdminApi.add(admin, "installedPackages", java.util.Collections.singletonList(packagePath));
    }

    public void uninstallPackage(ComponentName admin, String packageName, boolean keepData) {
        DeviceAdminApi.add(admin, "uninstalledPackages", java.util.Collections.singletonList(packageName));
    }
}
