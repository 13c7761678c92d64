/*
 * Activates a Knox license from keys staged in the MDM database, picking the license manager API
 * and key by the device's Knox version number. activate runs TT_activate on a new thread, then
 * clears the ActivateSafe policy flag and posts a list refresh to the UI thread. TT_activate reads
 * the four staged keys, marks SAFE as waiting for user acceptance and Knox activation, logs the
 * current states, then takes one of four activation branches.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.content.Context;

import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Configuration;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KNOX;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

public class KnoxLicense {
    private final static String TAG = Constants.TAG_PREFFIX + "KLCS";
    public final static String BACKWARDS_ = "backwards_";

    /**
     * replaceAll treats the marker as a regex, but it has no metacharacters, so every literal
     * occurrence is removed: "backwards_ABC" becomes "ABC".
     */
    private static String cleanUp(String key) {
        return key.replaceAll(BACKWARDS_, "");
    }


    /**
     * TT_activate catches every Throwable, so the policy flag is cleared and the list refreshed
     * even when activation fails.
     */
    public static void activate(PoliciesActivity context) {
        new Thread(() -> {
            TT_activate(context);

            PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, false);
            context.runOnUiThread(() -> context.updateItems(true));
        }).start();
    }

    /**
     * Writes through MDMWrapper's DB, whereas the first branch writes the same key through
     * MDM.DB().
     */
    private static void saveLicense(MDMWrapper thiz, String key, String license) {
        thiz.getDB().setString(key, license);
    }
    public static void TT_activate(Context context) {
        try {
            String samsungEnterpiseLicense = MDM.DB().getString(SharedStorageUID.Names.TemporarySamsungEnterpiseLicense.toString(), null);
            String knoxEnterpiseLicense = MDM.DB().getString(SharedStorageUID.Names.TemporaryKnoxEnterpiseLicense.toString(), null);
            String knox30Key = MDM.DB().getString(SharedStorageUID.Names.TemporaryKnox30Key.toString(), null);
            String knox30KeyBackwards = MDM.DB().getString(SharedStorageUID.Names.TemporaryKnox30KeyBackwards.toString(), null);

            SAFE.setState(Configuration.ExtendedMDMState.SAFE4_WaitingUserAcceptance);
            SAFE.setLicenseState(SAFE.LicenseActivationState.WaitForKnoxActivation);

            // valueOf throws if the stored name is not a constant of the enum; the outer catch
            // then ends the method before any license is activated.
            Configuration.ExtendedMDMState MDM_state_before = Configuration.ExtendedMDMState.valueOf(
                    MDM.DB().getString("SAFE_CONFIGURATION",
                            Configuration.ExtendedMDM.toString()));

            SAFE.LicenseActivationState SAFE_state_before = SAFE.getLicenseState();
            KNOX.LicenseActivationState KNOX_state_before = KNOX.getLicenseActivationState();


            if (MDMWrapper.VERBOSE) {
                AppLog.i(TAG, "MDM:" + MDM_state_before + "\n"
                        + "SAFE-internal: " + SAFE_state_before +
                        "\n" + "KNOX-internal: " + KNOX_state_before +
                        "\n" + "KNOX:" + KNOX.getKnoxState());
            }
            if (Release.VERBOSE) {
                AppLog.i(TAG, "KNOX version:" + KNOX3.getKNOXVersionNumber());
                AppLog.i(TAG, "KNOX 3.0:" + (knox30Key != null));
                AppLog.i(TAG, "KNOX backwards:" + (knox30KeyBackwards != null));
                AppLog.i(TAG, "license:" + (samsungEnterpiseLicense != null));
                AppLog.i(TAG, "knoxLicense:" + (knoxEnterpiseLicense != null));
            }

            // Branches are tried in order: version 280 or higher with knox30Key; below 200 with
            // the backwards key through the older EnterpriseLicenseManager; below 280 with
            // knox30Key; otherwise the enterprise license, which may be null. Example: version 250
            // with both keys skips the second branch and takes the third.
            if (KNOX3.getKNOXVersionNumber() >= 280 && knox30Key != null) {
                AppLog.i(TAG, "Using KNOX 2.8 activation method");
                KnoxEnterpriseLicenseManager k = KnoxEnterpriseLicenseManager.getInstance(ApplicationContext.getContext());
                // The key is recorded as used before activateLicense, so it stays recorded even if
                // activation throws.
                MDM.DB().setString(Constants.Keys.KnoxLicenseUsed.toString(), knox30Key);
                k.activateLicense(cleanUp(knox30Key));
                AppLog.i(TAG, "activating license [END-1]");
            } else if (KNOX3.getKNOXVersionNumber() < 200 && knox30KeyBackwards != null) {
                EnterpriseLicenseManager licenseManager = EnterpriseLicenseManager.getInstance(context);
                licenseManager.activateLicense(cleanUp(knox30KeyBackwards));
                AppLog.i(TAG, "activating license [END-0]");
            } else if (KNOX3.getKNOXVersionNumber() < 280 && knox30Key != null) {
                AppLog.i(TAG, "mLicenseMgr.activateLicense(...)");
                KnoxEnterpriseLicenseManager mLicenseMgr = KnoxEnterpriseLicenseManager.getInstance(context);
                saveLicense(MDMWrapper.getInstance(), Constants.Keys.KnoxLicenseUsed.toString(), knox30Key);
                // This branch passes the key without cleanUp, unlike the first two.
                mLicenseMgr.activateLicense(knox30Key);
                AppLog.i(TAG, "activating license [END-2]");
            } else {
                KnoxEnterpriseLicenseManager mLicenseMgr = KnoxEnterpriseLicenseManager.getInstance(context);
                mLicenseMgr.activateLicense(knoxEnterpiseLicense);
                AppLog.i(TAG, "activating license [END-3]");
            }
        } catch (Throwable t) {
            // Failures are only logged; the states set at the start stay as they are.
            AppLog.e(TAG, t.getMessage(), t);
        }
    }
}
