package com.norvivel.android.mdm.safeclient.daemon;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;

import java.lang.reflect.Method;

/**
 * Switches cellular data and Wi-Fi for the device and schedules the next server connection on the
 * MDMWrapper. Mobile data is toggled by calling TelephonyManager.setDataEnabled through
 * reflection. Wi-Fi is tried first through the SAFE helper and falls back to WifiManager when that
 * returns false. calculateNext reads the server's fixed date or its intervals from the wrapper and
 * writes the result back through setNextConnectionTime.
 */
class ConnectionHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "CH";

    /**
     * Each step has its own catch, so a failure enabling cellular data still lets Wi-Fi be
     * enabled.
     */
    public static void enableData(MDMWrapper mdmWrapper) {
        try {
            ConnectionHelper.enableCellularData(mdmWrapper);
        } catch (Throwable error) {
            AppLog.w(TAG, error.getMessage());
        }
        try {
            ConnectionHelper.enableWifi(mdmWrapper);
        } catch (Throwable error) {
            AppLog.w(TAG, error.getMessage());
        }
    }

    public static void enableCellularData(MDMWrapper mdmWrapper) throws Exception {
        setMobileDataEnabled(mdmWrapper.getAppContext(), true);
    }

    private static void enableWifi(MDMWrapper mdmWrapper) {
        // A true result means SAFE already handled Wi-Fi, so the WifiManager path is skipped.
        if(SAFE.enableWifi(mdmWrapper.getAppContext())) {
            return;
        }
        WifiManager wifiManager =
                (WifiManager) mdmWrapper.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    private static void setMobileDataEnabled(Context context, boolean enabled) throws Exception {
        final TelephonyManager telephonyService = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getDeclaredMethod throws NoSuchMethodException when the method is absent; the exception
        // propagates to enableData or disableCellularData, which log it.
        Method setDataEnabled = telephonyService.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
        if (null != setDataEnabled) {
            setDataEnabled.invoke(telephonyService, enabled);
        }
    }

    public static void calculateNext(MDMWrapper wrapper, long baseTimestamp, MDMDeviceInfo deviceInfo) {
        if(0 == baseTimestamp) { // 5 minutes if first time or no base timestamp.
            long next = System.currentTimeMillis() + (1000 * 60 * 5);
            wrapper.setNextConnectionTime(next);
            return;
        }

        // working with base timestamps
        long date = wrapper.getServerConnectionDate();
        long next;
        if(date > 0) {
            long now = System.currentTimeMillis();
            // The server date is in seconds and is turned into milliseconds; a date that has
            // already passed is replaced by one hour from now.
            next = date * 1000;
            if(next < now) {
                AppLog.w(TAG, "Next date is in the past!!!");
                next = now + (1000 * 60 * 60); // 1 hour
            }
        } else {
            long minutes;

            // Intervals are in minutes, and a roaming interval of 0 means the normal interval
            // applies. For example, with interval 30 and roaming 0, next = base + 1,800,000 ms;
            // with roaming 15 while roaming, next = base + 900,000 ms.
            long roaming = wrapper.getServerRoamingConnectionInterval();
            if(deviceInfo.getIsRoaming()) {
                minutes = (roaming == 0 ? wrapper.getServerConnectionInterval() : roaming) * 60 * 1000;
                next = baseTimestamp + minutes;
            } else {
                minutes = wrapper.getServerConnectionInterval() * 60 * 1000;
                next = baseTimestamp + minutes;
            }
        }

        wrapper.setNextConnectionTime(next);
    }

    public static void disableCellularData(MDMWrapper mdmWrapper){
        try {
            setMobileDataEnabled(mdmWrapper.getAppContext(),false);
        } catch (Throwable e) {
            AppLog.e(TAG,e.getMessage());
        }
    }
}
