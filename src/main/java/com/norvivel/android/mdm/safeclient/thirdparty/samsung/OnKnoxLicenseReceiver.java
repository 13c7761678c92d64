/*
 * Turns Knox license status broadcasts into state changes. onReceive accepts two actions, each
 * with its own error-code extra that defaults to -1. Code 0 goes to onSuccess, either directly or
 * through onSuccessNowBackwards, and any other value goes to onFailure, including a missing code.
 * onSuccess updates the Knox and SAFE states, starts ELM activation, stores the build identifier
 * and reports success. onFailure logs the error, records it and forces a connection.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.AsyncOperation;
import com.norvivel.android.mdm.safeclient.thirdparty.AsyncOperationsHelper;
import com.norvivel.android.mdm.safeclient.ui.UserLog;

public class OnKnoxLicenseReceiver extends BroadcastReceiver {

    private static final String TAG = Constants.TAG_PREFFIX + "KNOX3_LEG";

    @Override
    public void onReceive(Context context, Intent intent) {
        /*
         *  Intent: status, errorcode
         */
        if( intent == null ) {
            return;
        }
        String action = intent.getAction();
        if( action == null ) {
            return;
        }
        if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
            // Because the default is -1, an intent without the extra is treated as a failure with
            // code -1, not as a success.
            int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);
            if (errorCode == 0) {
                onSuccessNowBackwards(context);
            } else {
                onFailure(context, errorCode);
            }
        } else if (action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
            int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", -1);
            if (errorCode == 0) {
                onSuccess(context);
            } else {
                onFailure(context, errorCode);
            }
        }
    }

    /**
     * Does exactly what onSuccess does.
     */
    private void onSuccessNowBackwards(Context context) {
        onSuccess(context);
    }

    /**
     * An error code of -1 here means the broadcast carried no code.
     */
    private void onFailure(Context context, int errorCode) {
        UserLog.append(UserLog.Type.NOTICE, "KNOX Licensing: error " + errorCode);
        KNOX.setKnoxState(KNOX.KnoxStatus.ErrorActivatingLicense, "" + errorCode);
        SAFE.setLicenseState(SAFE.LicenseActivationState.KNOX_LicenseError);
        AsyncOperationsHelper.notifyError(AsyncOperation.Type.KnoxLicenseActivation, errorCode);
        // Only the failure path forces a connection; onSuccess does not.
        MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnExchageCallback, false);
    }

    /**
     * The license state is set to WaitForSafeActivation before SAFE.activateELM is called. Success
     * is reported last, after the build identifier is stored.
     */
    private void onSuccess(Context context) {
        UserLog.append(UserLog.Type.NOTICE, "KNOX Licensing: successful (B)");
        KNOX.setKnoxState(KNOX.KnoxStatus.LicenseAccepted, "");
        KNOX.licenseValidated();
        SAFE.setLicenseState(SAFE.LicenseActivationState.WaitForSafeActivation);
        SAFE.activateELM(context);
        storeActivationSuccess(context);
        AsyncOperationsHelper.notifySuccess(AsyncOperation.Type.KnoxLicenseActivation);
    }

    private void storeActivationSuccess(Context context) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.KnoxActivationSuccess.toString(), MDMWrapper.getCurrentBuildIdentifier(context));
    }
}
