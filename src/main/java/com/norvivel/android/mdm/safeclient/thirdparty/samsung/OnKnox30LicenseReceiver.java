/*
 * Handles the Knox license status broadcast. onReceive first re-initialises the application
 * context. While the SetupWizard flag is set, it stores the status and error code for the wizard;
 * otherwise it applies the result itself. A success marks the license valid and reports it, while
 * a failure records the error in the user log and the Knox and SAFE states, and both outcomes then
 * force a connection. Any Throwable sets the Knox state to ErrorActivatingLicense with an empty
 * detail.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.AsyncOperation;
import com.norvivel.android.mdm.safeclient.thirdparty.AsyncOperationsHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.knox.KnoxHelper;
import com.norvivel.android.mdm.safeclient.ui.SetupWizard;
import com.norvivel.android.mdm.safeclient.ui.UserLog;

public class OnKnox30LicenseReceiver extends BroadcastReceiver {

    private static final String TAG = Constants.TAG_PREFFIX + "KNOX3R";

    @Override
    public void onReceive(Context context, Intent intent) {
        /*
         *  Intent: status, errorcode
         */
        try {
            AppLog.i(TAG, "KNOX 3.0 License");
            // Runs before the action check, so every broadcast re-initialises the context,
            // including one that ends by unregistering.
            ApplicationContext.reinit();

            // A broadcast with no action unregisters this instance and stops; any exception from
            // that call lands in the catch below.
            if( intent.getAction() == null ) {
                context.unregisterReceiver(this);
                return;
            }

            if (intent.getAction().equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                // A missing error code reads as 0.
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0);
                // While the wizard flag is set, the result is only stored for the wizard. The flag
                // is cleared and kmeNoxReady is set, so later broadcasts take the else branch; no
                // connection is forced on this path.
                if( SetupWizard.enabled ) {
                    SetupWizard.kmeKnoxLicenseStatus = status;
                    SetupWizard.kmeKnoxLicenseErrorCode = errorCode;
                    SetupWizard.enabled = false;
                    SetupWizard.kmeNoxReady = true;
                } else {
                    AppLog.i(TAG, "V1 activationResult => status:" + status
                            + " error:" + errorCode);
                    // equals is called on status, so a broadcast without the status extra throws
                    // NullPointerException. The outer catch then logs it and sets
                    // ErrorActivatingLicense.
                    if (status.equals("success")) {
                        KnoxHelper.validLicense();
                        AsyncOperationsHelper.notifySuccess(AsyncOperation.Type.SafeLicenseActivation);
                    } else {
                        UserLog.append(UserLog.Type.NOTICE, "KNOX Licensing: error " + errorCode);
                        // The error code is passed as decimal text, so 7 becomes "7".
                        KNOX.setKnoxState(KNOX.KnoxStatus.ErrorActivatingLicense, "" + errorCode);
                        SAFE.setLicenseState(SAFE.LicenseActivationState.KNOX_LicenseError);
                        AsyncOperationsHelper.notifyError(AsyncOperation.Type.KnoxLicenseActivation, errorCode);
                    }
                    // Runs after both the success and the failure outcome of the non-wizard
                    // branch.
                    MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnExchageCallback, false);
                }
            }
        } catch (Throwable t) {
            // The detail is empty because no error code is in scope here.
            KNOX.setKnoxState(KNOX.KnoxStatus.ErrorActivatingLicense, "");
            AppLog.e(TAG, t.getMessage());
        }
    }

    /**
     * Reads the stored backwards-compatible key and activates it through EnterpriseLicenseManager
     * only when a key exists; with no key, nothing is called.
     */
    private void activateBack(Context context) {
        String key = MDMWrapper.getInstance().getDB().getString(SharedStorageUID.Names.TemporaryKnox30KeyBackwards.toString(), null);
        if( key != null ) {
            EnterpriseLicenseManager object = (EnterpriseLicenseManager)EnterpriseLicenseManager.getInstance(context);
            AppLog.i(TAG, "backwardsCompatibleKeyManager.activateLicense(...)");
            object.activateLicense(key);
        }
    }

    /**
     * Stores the current build identifier under KnoxActivationSuccess in encrypted storage.
     */
    private void storstoreActivationSuccesseActivationSuccess(Context context) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.KnoxActivationSuccess.toString(), MDMWrapper.getCurrentBuildIdentifier(context));
    }
}
