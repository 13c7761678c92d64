/*
 * Applies Bluetooth device-list policy by matching the requested function name to one of four add
 * or remove calls on DeviceBluetoothManager, made as the MDMDeviceAdminReceiver admin. The device
 * list is the string from getS("devices") converted by getArray, and each manager result goes to
 * mustBeTrue. A name that matches no branch records UnknownFunction with error code 411005.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DeviceBluetoothManager;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallDeviceBluetoothManager extends Call {

    public CallDeviceBluetoothManager(Payload payload, JSONObject p, String c, JSONObject a) {
        super(payload, p, c, a);
    }

    @Override
    public Call execute() {

        // The admin component names the app's own device-admin receiver; every manager call below
        // is made on behalf of that admin.
        ComponentName  admin = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);

        DeviceBluetoothManager manager = new DeviceBluetoothManager();

        if (is("addBluetoothDevicesToBlackList")) {
            mustBeTrue(manager.addBluetoothDevicesToBlackList(admin,
                    getArray(getS("devices"))));
        } else if (is("addBluetoothDevicesToWhiteList")) {
            mustBeTrue(manager.addBluetoothDevicesToWhiteList(admin,
                    getArray(getS("devices"))));
        } else if (is("removeBluetoothDevicesFromBlackList")) {
            mustBeTrue(manager.removeBluetoothDevicesFromBlackList(admin,
                    getArray(getS("devices"))));
        } else if (is("removeBluetoothDevicesFromWhiteList")) {
            mustBeTrue(manager.removeBluetoothDevicesFromWhiteList(admin,
                    getArray(getS("devices"))));
        } else {
            getPayload().setErrorCode(411005);
            setFailure(Call.ErrorTag.UnknownFunction);
        }

        // The same object is returned so the caller reads the outcome recorded by mustBeTrue or
        // setFailure.
        return this;
    }
}
