package com.norvivel.android.mdm.safeclient.daemon;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.listeners.BatteryListener;

/**
 * Owns at most one BatteryListener for the daemon. start creates it once with the application
 * context, and repeated calls keep the existing one. stop releases it and clears the field, so a
 * later start builds a new listener.
 */
public class DaemonServiceListeners {
    private BatteryListener batteryListener = null;

    public DaemonServiceListeners() {
    }

    public void start(){
        update();
    }

    public void stop(){
        if(batteryListener != null) {
            batteryListener.stop(ApplicationContext.getContext());
            batteryListener = null;
        }
    }

    private void update() {
        if(batteryListener == null) {
            batteryListener = new BatteryListener(ApplicationContext.getContext());
        }
    }
}
