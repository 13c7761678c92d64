/*
 * Sets password quality on a DevicePolicyManager; set passes the value through unchanged.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Build;

import com.norvivel.android.mdm.safeclient.base.Constants;

public class PasswordQualityHelper
{

    private static final String TAG = Constants.TAG_PREFFIX + "-PQH";

    /**
     * On Android Q and later, maps a quality onto coarser levels: UNSPECIFIED stays, anything up
     * to SOMETHING becomes SOMETHING, anything up to NUMERIC_COMPLEX becomes NUMERIC_COMPLEX, and
     * anything higher, e.g. COMPLEX, becomes ALPHANUMERIC. Before Q it returns UNSPECIFIED.
     */
    private static int convert( int quality )
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
        {
            if ( quality == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED)
            {
                return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
            }
            if ( quality <= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING)
            {
                return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
            }
            if ( quality <= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX)
            {
                return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
            }
            return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        }
        return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }

    public static void set( DevicePolicyManager devicePolicyManager, ComponentName deviceAdmin, int policy)
    {
        devicePolicyManager.setPasswordQuality(deviceAdmin, policy);
    }
}
