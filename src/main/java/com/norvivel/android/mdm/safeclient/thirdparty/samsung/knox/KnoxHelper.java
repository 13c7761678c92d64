/*
 * Checks at runtime whether the Knox SDK classes are present and only then delegates flag
 * processing and periodic checks to the compatibility layer. Exceptions from those calls are
 * logged rather than thrown. The class also formats SDK version names and records an accepted
 * license in several state stores.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung.knox;

import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Configuration;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KNOX;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KnoxCompatibilityLayer;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.ui.DefaultActivity;
import com.norvivel.android.mdm.safeclient.ui.UserLog;

public class KnoxHelper
{
    private static final String TAG = Constants.TAG_PREFFIX + "KH";

    /**
     * Probes two class names, one per SDK namespace, and returns true as soon as either one loads.
     */
    public static boolean hasKNOX ()
    {
        try
        {
            Class.forName("com.sec.enterprise.knox.EnterpriseContainerCallback");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            // ignore
        }
        try
        {
            Class.forName("com.samsung.android.knox.container.KnoxContainerManager");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }

    }
    public static boolean processFlags ()
    {
        // The early return keeps Knox classes from being touched when they are absent. Any failure
        // also yields false.
        if (!hasKNOX()) return false;

        try
        {
            return KnoxCompatibilityLayer.processFlags(MDMWrapper.getInstance());
        }
        catch (Throwable e)
        {
            android.util.Log.w(DefaultActivity.TAG,  "processFlags:" + e.getMessage(),e );
        }
        return false;
    }
    public static void checkPeriodicOperations (final MDMWrapper wrapper)
    {
        if (!hasKNOX()) return;
        try
        {
            KnoxCompatibilityLayer.checkPeriodicOperation(wrapper);
        }
        catch (Throwable e)
        {
            Log.w(TAG,"check periodic:" + e.getMessage());
        }
    }

    public static String niceVersion (String version)
    {
        // For example, "KNOX_ENTERPRISE_SDK_VERSION_2_7_1" becomes "2.7.1". replaceAll takes
        // regexes, but neither pattern holds a special character. A null version throws
        // NullPointerException.
        return version.replaceAll("KNOX_ENTERPRISE_SDK_VERSION_","").replaceAll("_",".");
    }


    public static void validLicense ()
    {
        // Logs the success, then updates the Knox state, marks the license validated, sets the
        // SAFE license state, and finally persists the accepted state under SAFE_CONFIGURATION.
        UserLog.append(UserLog.Type.NOTICE, "KNOX Licensing: successful");

        KNOX.setKnoxState(KNOX.KnoxStatus.LicenseAccepted,"");
        KNOX.licenseValidated();
        SAFE.setLicenseState(SAFE.LicenseActivationState.SAFE_LicenseAccepted);
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        db.setString("SAFE_CONFIGURATION",
                Configuration.ExtendedMDMState.SAFE4_LicenseAccepted.toString());
    }

}
