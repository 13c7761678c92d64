// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.kiosk.KioskMode on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.kiosk;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KioskMode {

    private static KioskMode instance;

    private String kioskPackage;
    private boolean kioskEnabled;
    private boolean taskManagerAllowed = true;
    private boolean systemBarHidden;
    private boolean navigationBarHidden;
    private boolean statusBarHidden;
    private boolean multiWindowAllowed = true;
    private final Map<Integer, Boolean> hardwareKeys = new HashMap<>();

    public static synchronized KioskMode getInstance(Context context) {
        EnterpriseDeviceManager.requireSamsung("com/samsung/android/knox/kiosk/KioskMode");
        if (instance == null) {
            instance = new KioskMode();
        }
        return instance;
    }

    /** Without a package the device's own kiosk home is used. */
    public void enableKioskMode() {
        enableKioskMode(null);
    }

    public void enableKioskMode(String packageName) {
        kioskPackage = packageName;
        kioskEnabled = true;
    }

    public void disableKioskMode() {
        kioskEnabled = false;
        kioskPackage = null;
    }

    public boolean allowTaskManager(boolean allow) {
        taskManagerAllowed = allow;
        return true;
    }

    /** The keys whose state was changed. */
    public List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
        List<Integer> changed = new ArrayList<>();
        for (Integer key : keys) {
            hardwareKeys.put(key, allow);
            changed.add(key);
        }
        return changed;
    }

    public boolean hideSystemBar(boolean hide) {
        systemBarHidden = hide;
        return true;
    }

    public boolean hideNavigationBar(boolean hide) {
        navigationBarHidden = hide;
        return true;
    }

    public boolean hideStatusBar(boolean hide) {
        statusBarHidden = hide;
        return true;
    }

    public void allowMultiWindowMode(boolean allow) {
        multiWindowAllowed = allow;
    }
}
