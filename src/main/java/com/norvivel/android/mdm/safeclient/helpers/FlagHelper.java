/*
 * Reads, sets and clears named flags kept by the MDMWrapper singleton, keyed by the flag enum's
 * string form. The integer from getFlag decides presence, but the thresholds differ: has counts
 * zero or more, takeFlag and clear need more than zero, and set acts only below zero. Errors are
 * logged and reported as absent.
 */
package com.norvivel.android.mdm.safeclient.helpers;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

public class FlagHelper {
   private static final String
            TAG = Constants.TAG_PREFFIX + "FlagHelper";

    /**
     * Consumes a flag once: when it is present, this cancels the matching notification, removes
     * the flag and returns true. A second call then finds the flag gone and returns false.
     */
    public static boolean takeFlag(
           MDMWrapper safeMDMWrapper,
           Constants.Flags flagName, int notificationId) {
       try {
           if (safeMDMWrapper.getFlag(flagName.toString()) > 0) {

               @SuppressLint("ServiceCast") NotificationManager nmc =
                       (NotificationManager) safeMDMWrapper.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
               nmc.cancel(notificationId);
               safeMDMWrapper.removeFlag(flagName.toString());
               return true;
           }
       }
       catch (Exception e) {
           AppLog.w(TAG, e.getMessage());
       }
       return false;
    }

    public static void clear(Constants.Flags flagName) {

        MDMWrapper wrapper = MDMWrapper.getInstance();

        try {
            if (wrapper.getFlag(flagName.toString()) > 0) {
                wrapper.removeFlag(flagName.toString());
            }
        }
        catch (Exception e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    private static void set(Constants.Flags flagName) {
        MDMWrapper wrapper = MDMWrapper.getInstance();

        try {
            // Setting is skipped when the flag already reads zero or more, so repeated
            // determine(flag, true) calls do not set it again.
            if (wrapper.getFlag(flagName.toString()) < 0) {
                wrapper.setFlag(flagName.toString());
            }
        }
        catch (Exception e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    public static void determine(Constants.Flags flagName, boolean isSet) {
        if (isSet) {
            set(flagName);
        }
        else {
            clear(flagName);
        }
    }

    public static boolean has(Constants.Flags failed) {
        MDMWrapper wrapper = MDMWrapper.getInstance();

        try {
            return (wrapper.getFlag(failed.toString()) >= 0);
        }
        catch (Exception e) {
            AppLog.w(TAG, e.getMessage());
        }
        return false;
    }
}
