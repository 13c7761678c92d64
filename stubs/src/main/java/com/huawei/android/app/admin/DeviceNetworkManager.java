/*
 * Stand-in for the Huawei device SDK type of the same name, on these machines, where no Huawei device
 * exists: it keeps what the calls set in DeviceAdminApi and answers from it.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceNetworkManager {

    public DeviceNetworkManager() {
        DeviceAdminApi.check();
    }

    public void addApn(ComponentName admin, Map<String, String> apn) {
        DeviceAdminApi.set(admin, "apn:" + apn.get("name"), new java.util.HashMap<>(apn));
    }

    public void updateApn(ComponentName admin, Map<String, String> apn, String apnId) {
        DeviceAdminApi.set(admin, "apn:" + apnId, new java.util.HashMap<>(apn));
    }

    public void deleteApn(ComponentName admin, String apnId) {
        DeviceAdminApi.set(admin, "apn:" + apnId, null);
    }

    public void setPreferApn(ComponentName admin, String apnId) {
        DeviceAdminApi.set(admin, "preferApn", apnId);
    }

    public boolean addNetworkAccessBlackList(ComponentName admin, ArrayList<String> addresses) {
        return DeviceAdminApi.add(admin, "networkAccessBlackList", addresses);
    }

    public boolean removeNetworkAccessBlackList(ComponentName admin, ArrayList<String> addresses) {
        return DeviceAdminApi.remove(admin, "networkAccessBlackList", addresses);
    }

    public void addNetworkAccessWhitelist(ComponentName admin, ArrayList<String> addresses) {
        DeviceAdminApi.add(admin, "networkAccessWhitelist", addresses);
    }

    public void removeNetworkAccessWhitelist(ComponentName admin, ArrayList<String> addresses) {
        DeviceAdminApi.remove(admin, "networkAccessWhitelist", addresses);
    }

    /** No browser runs here, so there is no history to give. */
    public List<String> queryBrowsingHistory(ComponentName admin) {
        return DeviceAdminApi.get(admin, "browsingHistory");
    }
}
