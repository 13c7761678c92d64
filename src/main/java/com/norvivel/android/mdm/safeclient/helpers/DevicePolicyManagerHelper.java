package com.norvivel.android.mdm.safeclient.helpers;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Build;

import org.json.JSONObject;

/**
 * Each property is read in its own try block, so one failing call leaves only its key out of info
 * and the rest are still collected.
 */
public class DevicePolicyManagerHelper {
    @SuppressLint("NewApi")
    public static void add(JSONObject info,
                            DevicePolicyManager manager, ComponentName admin
    ) {
        try {
            // The version guards keep newer calls off older platforms; any other failure is
            // swallowed and the key is simply absent.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                info.put("isDeviceFinanced",manager.isDeviceFinanced());
        }
        catch (Throwable t) {
            // either version error or SDK error
        }
        try {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
                info.put("isDeviceIdAttestationSupported",manager.isDeviceIdAttestationSupported());
        }
        catch (Throwable t) {
            // either version error or SDK error
        }
        try {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
                info.put("isEphemeralUser",manager.isEphemeralUser(admin));
        }
        catch (Throwable t) {
            // either version error or SDK error
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                info.put("isLogoutEnabled",manager.isLogoutEnabled());
        }
        catch (Throwable t) {
            // either version error or SDK error
        }
        // This read has no version guard, so any failure here only drops this one key.
        try {
                info.put("isMasterVolumeMuted",manager.isMasterVolumeMuted(admin));
        }
        catch (Throwable t) {
            // either version error or SDK error
        }
        try {
            info.put("isNetworkLoggingEnabled",manager.isNetworkLoggingEnabled(admin));
        }
        catch (Throwable t) {
            // either version error or SDK error
        }
        try {
            info.put("isSecurityLoggingEnabled",manager.isSecurityLoggingEnabled(admin));
        }
        catch (Throwable t) {
            // either version error or SDK error
        }
        // isAdminActive is read like the others, so its failure does not stop the later reads.
        try {
            info.put("isAdminActive", manager.isAdminActive(admin));
        }
        catch (Throwable t) {
            // either version error or SDK error
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                info.put("isOrganizationOwnedDeviceWithManagedProfile",manager.isOrganizationOwnedDeviceWithManagedProfile());
        }
        catch (Throwable t) {
            // either version error or SDK error
        }
        try {
            info.put("isResetPasswordTokenActive", manager.isResetPasswordTokenActive(admin));
        }
        catch (Throwable t) {
            // either version error or SDK error
        }
    }
}
