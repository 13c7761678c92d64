/*
 * Stand-in for the Huawei device SDK type of the same name, on these machines, where no Huawei device
 * exists: it keeps what the calls set in DeviceAdminApi and answers from it.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DevicePhoneManager {

    public DevicePhoneManager() {
        DeviceAdminApi.check();
    }

    public boolean addMdmNumberList(ComponentName admin, ArrayList<String> numbers, int pattern, boolean isOutgoing,
                                    boolean isBlackList) {
        return DeviceAdminApi.add(admin, "mdmNumbers:" + pattern + ":" + (isOutgoing ? "out" : "in")
                + ":" + (isBlackList ? "black" : "white"), numbers);
    }

    /** No call is in progress here: the request is counted. */
    public void hangupCalling(ComponentName admin) {
        Object count = DeviceAdminApi.value("hangupCalling");
        DeviceAdminApi.set(admin, "hangupCalling", count == null ? 1 : (Integer) count + 1);
    }

    public boolean setDataRoamingDisabled(ComponentName admin, boolean disabled) {
        return DeviceAdminApi.set(admin, "dataRoamingDisabled", disabled);
    }
}
