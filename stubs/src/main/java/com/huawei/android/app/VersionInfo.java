/*
 * Stand-in for the Huawei device SDK's VersionInfo on these machines, where no Huawei device exists.
 * It answers the device admin API level that the stand-in classes of com.huawei.android.app.admin offer.
 */
package com.huawei.android.app;

public class VersionInfo {

    public static String getApiVersion() {
        com.huawei.android.app.admin.DeviceAdminApi.check();
        return "10.0";
    }
}
