// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.custom.CustomDeviceManager on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.custom;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class CustomDeviceManager {

    private static CustomDeviceManager instance;

    private final ProKioskManager proKioskManager = new ProKioskManager();
    private final SystemManager systemManager = new SystemManager();

    public static synchronized CustomDeviceManager getInstance() {
        EnterpriseDeviceManager.requireSamsung("com/samsung/android/knox/custom/CustomDeviceManager");
        if (instance == null) {
            instance = new CustomDeviceManager();
        }
        return instance;
    }

    public ProKioskManager getProKioskManager() {
        return proKioskManager;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }
}
