/*
 * Stand-in for the Huawei device SDK type of the same name, on these machines, where no Huawei device
 * exists: it keeps what the calls set in DeviceAdminApi and answers from it.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceBluetoothManager {

    public DeviceBluetoothManager() {
        DeviceAdminApi.check();
    }

    public boolean addBluetoothDevicesToBlackList(ComponentName admin, ArrayList<String> devices) {
        return DeviceAdminApi.add(admin, "bluetoothBlackList", devices);
    }

    public boolean removeBluetoothDevicesFromBlackList(ComponentName admin, ArrayList<String> devices) {
        return DeviceAdminApi.remove(admin, "bluetoothBlackList", devices);
    }

    public boolean addBluetoothDevicesToWhiteList(ComponentName admin, ArrayList<String> devices) {
        return DeviceAdminApi.add(admin, "bluetoothWhiteList", devices);
    }

    public boolean removeBluetoothDevicesFromWhiteList(ComponentName admin, ArrayList<String> devices) {
        return DeviceAdminApi.remove(admin, "bluetoothWhiteList", devices);
    }
}
