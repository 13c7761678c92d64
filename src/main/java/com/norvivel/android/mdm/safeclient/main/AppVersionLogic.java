/*
 * Detects a change of the app's build identifier by comparing it with the value kept in encrypted
 * storage, and runs follow-up steps once per change. react is the entry point: on the first run it
 * only records the build and stamps the inventory-change time, and on a mismatch it calls
 * reactOnVersionChange. That method saves the new build, stamps the time, removes
 * installed-application data through PolicyHelper, may force a server connection and calls
 * AFWHelper.showApp. reactivateKNOX and reactivateELM re-send stored activation parameters when a
 * stored activation marker belongs to another build.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import org.json.JSONObject;

public class AppVersionLogic {
    private final static String TAG = Constants.TAG_PREFFIX + "AVLC";

    /**
     * Any exception is caught and logged as a warning, so a failure never reaches the caller and
     * only skips this run's version handling.
     */
    public static void react(MDMWrapper mdmWrapper) {
        try {
            Context context = mdmWrapper.getAppContext();
            ThreadSafeEncryptedNoSQLStorage storage = ThreadSafeEncryptedNoSQLStorage.getInstance();

            String stored = storage.getString(Constants.Keys.StoredBuildVersion.toString(), null);
            String versionCode = MDMWrapper.getCurrentBuildIdentifier(context);

            if (stored == null) {
                // place the versionCode
                storage.setString(Constants.Keys.StoredBuildVersion.toString(), versionCode);
                // The first run is stamped the same way as a version change, even though there is
                // no previous build to compare.
                MDMWrapper.getInstance().getDB().putLong(Constants.Keys.AppInventoryChange.toString(), System.currentTimeMillis());
            } else if (versionCode.equalsIgnoreCase(stored)) {
                // same version
            } else {
                // Builds are compared ignoring case, so "1.2A" and "1.2a" count as the same build
                // and do not reach this branch.
                AppLog.i(TAG, "prev=" + stored + ",current=" + versionCode + " => Version change detected");
                reactOnVersionChange(storage, versionCode);
            }
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    /**
     * The new build is stored before the other steps, so if a later step throws, the same change
     * is not handled again on the next call.
     */
    private static void reactOnVersionChange(ThreadSafeEncryptedNoSQLStorage storage, String versionCode) {
        // place the versionCode
        storage.setString(Constants.Keys.StoredBuildVersion.toString(), versionCode);

        MDMWrapper.getInstance().getDB().putLong(Constants.Keys.AppInventoryChange.toString(), System.currentTimeMillis());

        PolicyHelper.removeInstalledApplications(storage, versionCode);

        // force Connection if could be needed
        long lastServerSuccess = MDMWrapper.getInstance().getLastConnectionTime();
        // A last connection time of 0 or less means none was recorded, and no connection is
        // forced.
        if (lastServerSuccess > 0) {
            // Forces a connection only if the last one is more than 3,600,000 ms (one hour) old;
            // for example, a connection 30 minutes ago skips it.
            if ( (System.currentTimeMillis()-lastServerSuccess) > 3600000L ) {

                MDMWrapper.forceConnection(
                        ApplicationContext.getContext(),
                        PeriodicScheduler.Source.OnVersionChanged,
                        false);

            }
        }

        // make sure AFW shortcut is in place
        AFWHelper.showApp(ApplicationContext.getContext());
    }

    /*
     *      currently not used
     *
     */
    private static void reactivateKNOX(MDMWrapper mdmWrapper, ThreadSafeEncryptedNoSQLStorage storage, String versionCode) {
        String safeActivation = storage.getString(Constants.Keys.SafeActivationSuccess.toString(), null);
        String knoxActivation = storage.getString(Constants.Keys.KnoxActivationSuccess.toString(), null);
        String activationParams = storage.getString(Constants.Keys.SafeActivationParameters.toString(), null);

        // Proceeds when SafeActivationSuccess is stored, or when KnoxActivationSuccess and
        // SafeActivationParameters are both stored.
        if ((safeActivation != null) || ((knoxActivation != null) && (activationParams != null))) {
            // reactivate when a stored activation belongs to another version
            boolean activateELM = (safeActivation != null) && (!safeActivation.equalsIgnoreCase(versionCode));
            // A mismatch in either marker is enough; for example, a stored "41" with versionCode
            // "42" sets activateELM.
            if ((knoxActivation != null) && (!knoxActivation.equalsIgnoreCase(versionCode))) {
                activateELM = true;
            }

            if (activateELM) {
                reactivateELM(mdmWrapper, activationParams);
            }
        }
    }

    private static void reactivateELM(MDMWrapper mdmWrapper, String activationParams) {
        try {
            // A parse failure or any of the four keys missing is caught and logged below, so
            // SAFE.reactivate is then not called.
            JSONObject parameters = new JSONObject(activationParams);
            // The four values are read from the nested "parameters" object, not from the top
            // level.
            parameters = parameters.getJSONObject("parameters");
            SAFE.reactivate(mdmWrapper,
                    parameters.getString("key"),
                    parameters.getString("knoxLicense"),
                    parameters.getString("knox30Key"),
                    parameters.getString("knox30BackwardsKey"));

            AppLog.i(TAG, "Reactivation sent OK");
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
        }
    }
}
