package com.norvivel.android.mdm.safeclient.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

/**
 * Device location tracking. The user accepts it through the LocationPermissions policy item;
 * from then on the device is tracked while the location permission is granted, and the policy
 * item comes back whenever the permission is taken away.
 */
public class LocationPolicyManager {

    private static final String TAG = Constants.TAG_PREFFIX + "LPM";

    public static boolean shouldTrackDevice() {
        return MDM.DB().getLong(Constants.Keys.Location_TrackDevice.name(), 0) > 0 && hasPermission();
    }

    /**
     * Each service pass: tracking that was accepted but lost its permission asks the user again.
     */
    public static void onBackgroundWorker() {
        if (MDM.DB().getLong(Constants.Keys.Location_TrackDevice.name(), 0) > 0) {
            PolicyHelper.setPolicy(Constants.PolicyType.LocationPermissions, !hasPermission());
        }
    }

    /**
     * The user accepted the policy and granted the foreground permission: tracking starts, the
     * background permission is asked for, and a connection reports the change.
     */
    public static void UI_onAcceptPolicy(PoliciesActivity activity) {
        AppLog.i(TAG, "location policy accepted");
        long now = System.currentTimeMillis();
        MDM.DB().setLong(Constants.Keys.Location_UI_Accpted.name(), now);
        MDM.DB().setLong(Constants.Keys.Location_TrackDevice.name(), 1);
        MDM.DB().setLong(Constants.Keys.ConnectOnSuccessfulLocation.name(), now);
        LocationPermissionHelper.request(activity);
        MDMWrapper.forceConnection(activity, PeriodicScheduler.Source.OnLocationPermissionAccepted, false);
    }

    /**
     * Back from the background-location settings.
     */
    public static void onResultFromPermissions() {
        if (hasPermission()) {
            PolicyHelper.setPolicy(Constants.PolicyType.LocationPermissions, false);
        }
    }

    /**
     * A permission granted outside the app (system settings) clears the pending item.
     */
    public static void onPoliciesActivityResume() {
        if (MDM.DB().getLong(Constants.Keys.Location_UI_Accpted.name(), 0) > 0 && hasPermission()) {
            PolicyHelper.setPolicy(Constants.PolicyType.LocationPermissions, false);
        }
    }

    /**
     * After the first good connection since the user accepted, a first position is taken at once
     * instead of waiting for the GPS interval.
     */
    public static void onSuccessfulServerResponse(long inventoryTimestamp) {
        if (MDM.DB().getLong(Constants.Keys.ConnectOnSuccessfulLocation.name(), 0) > 0) {
            MDM.DB().remove(Constants.Keys.ConnectOnSuccessfulLocation.name());
            AppLog.i(TAG, "first position after acceptance, inventory at " + inventoryTimestamp);
            if (shouldTrackDevice()) {
                PeriodicScheduler.kickGps();
            }
        }
    }

    /**
     * A fresh activation starts without tracking.
     */
    public static void onReset() {
        MDM.DB().remove(Constants.Keys.Location_TrackDevice.name());
        MDM.DB().remove(Constants.Keys.Location_UI_Accpted.name());
        MDM.DB().remove(Constants.Keys.ConnectOnSuccessfulLocation.name());
    }

    private static boolean hasPermission() {
        Context context = ApplicationContext.getContext();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
