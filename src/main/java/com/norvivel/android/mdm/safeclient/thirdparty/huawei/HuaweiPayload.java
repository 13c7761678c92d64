package com.norvivel.android.mdm.safeclient.thirdparty.huawei;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import org.json.JSONObject;

/**
 * The "huawei-mdm" document: the Huawei device admin packages, each named after its Call class
 * without the "Call" prefix, on top of the generic ones.
 */
public class HuaweiPayload extends Payload {

    public HuaweiPayload(Context context, JSONObject tasks, MDMWrapper wrapper) {
        super(context, tasks, wrapper);
    }

    @Override
    protected Call process(JSONObject resultAsObject, String packageName, String function, JSONObject parms)
            throws Exception {
        Call call = null;
        if (packageName.equalsIgnoreCase("ApplicationPolicy")) {
            call = new CallApplicationPolicy(this, resultAsObject, function, parms);
        } else if (packageName.equalsIgnoreCase("ApnSettingsPolicy")) {
            call = new CallApnSettingsPolicy(this, resultAsObject, function, parms);
        } else if (packageName.equalsIgnoreCase("DeviceBluetoothManager")) {
            call = new CallDeviceBluetoothManager(this, resultAsObject, function, parms);
        } else if (packageName.equalsIgnoreCase("DeviceControlManager")) {
            call = new CallDeviceControlManager(this, resultAsObject, function, parms);
        } else if (packageName.equalsIgnoreCase("DeviceEmailManager")) {
            call = new CallDeviceEmailManager(this, resultAsObject, function, parms);
        } else if (packageName.equalsIgnoreCase("DevicePackageManager")) {
            call = new CallDevicePackageManager(this, resultAsObject, function, parms);
        } else if (packageName.equalsIgnoreCase("DevicePasswordManager")) {
            call = new CallDevicePasswordManager(this, resultAsObject, function, parms);
        } else if (packageName.equalsIgnoreCase("DeviceTelephonyManager")) {
            call = new CallDeviceTelephonyManager(this, resultAsObject, function, parms);
        } else if (packageName.equalsIgnoreCase("PhoneRestrictionPolicy")) {
            call = new CallPhoneRestrictionPolicy(this, resultAsObject, function, parms);
        }
        if (call == null) {
            return super.process(resultAsObject, packageName, function, parms);
        }
        setCurrentPackage(packageName);
        return call.execute();
    }
}
