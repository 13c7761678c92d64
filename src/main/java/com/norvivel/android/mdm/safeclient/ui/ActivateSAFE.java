/*
 * Runs the screen that activates a Samsung enterprise license on the device. On create it loads
 * the temporary keys from storage. If neither the SAFE license nor the Knox 3.0 key is present, it
 * records that a key was requested and leaves for Splash. Pressing continue puts the stored SAFE
 * state and the SAFE license state into waiting, records the click time and starts ContinueAction,
 * which chooses a license manager and key by the Knox version number. checkSafeConfigurationStatus
 * reads the stored "SAFE_CONFIGURATION" value together with the SAFE and KNOX license states to
 * drive the UI, and re-checks every second while waiting until the timeout runs out.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Configuration;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.qr.Helper;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KNOX;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.OnKnox30LicenseReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.OnKnoxLicenseReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.OnSafeLicenseReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

public class ActivateSAFE extends BaseActivity implements View.OnClickListener {

    private static final String TAG = Constants.TAG_PREFFIX + "KNOX3";
    private IntentFilter safeLicenseIntent;
    private IntentFilter knoxLicenseIntent;
    private IntentFilter knox30LicenseIntent;
    private OnSafeLicenseReceiver safeLicenseBroadcast;
    private  OnKnoxLicenseReceiver knoxLicenseBroadcast;
    private  OnKnox30LicenseReceiver knox30LicenseBroadcast;
    public static final String KNOX3_INTENT = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    /**
     * Marker removed from keys by cleanUp; replaceAll treats it as a regex, but it contains no
     * special characters, so it matches literally.
     */
    public static final String BACKWARDS_ = "backwards_";

    private TextView message;
    private ProgressBar progressBar;
    /**
     * This and the next three keys are read once in safeOnCreate from temporary storage entries
     * and are null when an entry is absent.
     */
    private String license;
    private String knoxLicense;
    private String knox30Key;
    private String backwardsKnox30Key;


    private Button contButton;
    /**
     * Set by onClick and compared with MAX_TIMEOUT in checkSafeConfigurationStatus; it stays 0
     * until the button is pressed.
     */
    private long clickTime;
    /**
     * With UPDATE_RATE at 1000 ms, the wait ends at the first poll that runs more than 2000 ms
     * after the click: usually the third poll, at about 3000 ms, because the one at about 2000 ms
     * is not yet strictly greater.
     */
    private static final long MAX_TIMEOUT = 2000;
    private static final long UPDATE_RATE = 1000;
    
    private final Handler mHandler = new Handler();

    /**
     * Polls with repeat=true; onPause removes it, so no check is pending while the screen is
     * paused.
     */
    private final Runnable myRunnable = () -> checkSafeConfigurationStatus(true);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the real setup so that any exception or error during creation is logged rather
        // than crashing the activity.
        try {
        	safeOnCreate();
        } catch(Exception ex) {
            MDMLogger.writeException(this, "MDMClient", "Failed to create main screen = ", ex);
        }
        catch(Throwable faned) {
            MDMLogger.writeWarning("MDMClient","Throwable catched at onResume:" + faned.getMessage());
        }
    }

    private void safeOnCreate() {
        AppLog.i(TAG, "onCreate");
        setContentView(R.layout.activate_safe);
        contButton = (Button) findViewById(R.id.b_continue);
        contButton.setOnClickListener(this);
        message = (TextView) findViewById(R.id.errorMessage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);
        // Each lookup defaults to null, and the check below depends on that null.
        license = getDB().getString(SharedStorageUID.Names.TemporarySamsungEnterpiseLicense.toString(), null);
        knoxLicense = getDB().getString(SharedStorageUID.Names.TemporaryKnoxEnterpiseLicense.toString(), null);
        knox30Key = getDB().getString(SharedStorageUID.Names.TemporaryKnox30Key.toString(), null);
        backwardsKnox30Key = getDB().getString(SharedStorageUID.Names.TemporaryKnox30KeyBackwards.toString(), null);
        // Only a missing SAFE license together with a missing Knox 3.0 key sends the user away; a
        // knoxLicense or backwards key alone keeps the screen. The return also leaves the button
        // in its default state.
        if(license == null && knox30Key == null) {
            getDB().setString("SAFE_CONFIGURATION", Configuration.ExtendedMDMState.SAFE4_LicenseKeyRequested.toString());
            goAwayBecauseYouShouldNotBeHere(false);
            return;
        }
        // May itself leave for Splash when the license is already accepted; the button is still
        // enabled afterwards.
        checkInternalState();
        contButton.setEnabled(true);
    }

    /**
     * Resets stale waiting or error license states to UserHasToPressContinue so a fresh screen
     * starts idle, and leaves with a success toast when the license is already accepted.
     */
    private void checkInternalState() {
        switch(SAFE.getLicenseState()) {

        case SAFE_LicenseAccepted:
            goAwayBecauseYouShouldNotBeHere(true);
            break;

        case WaitForKnoxActivation:
        case SAFE_LicenseError:
        case NotInitiated:
        case WaitForSafeActivation:
            SAFE.setLicenseState(SAFE.LicenseActivationState.UserHasToPressContinue);
            break;

        default:
            /* nothing to do here */
            break;

        }
    }

    /**
     * Clears the ActivateSafe policy before starting Splash; this activity is not finished here.
     */
    private void goAwayBecauseYouShouldNotBeHere(boolean showSuccess) {
        if(showSuccess) {
            AppToast.makeText(14, this, getString(R.string.safe_elm_success));
        }
        PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, false);
        startActivity(new Intent(this, Splash.class));
    }

    @Override
    protected void onResume() {

        super.onResume();

        try {
            safeOnResume();
        } catch(Exception ex) {
            MDMLogger.writeException(this, "MDMClient", "Failed to resume main screen = ", ex);
        }
        catch(Throwable faned) {
            MDMLogger.writeWarning("MDMClient","Throwable catched at onResume:" + faned.getMessage());
        }
    }

    private void safeOnResume() {
        // Orientation stays locked while the screen is in front and is unlocked in onPause.
        Helper.lockScreenOrientation(this);
        AppLog.i(TAG, "onResume");
        checkSafeConfigurationStatus(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any poll that is pending, so a paused screen does not time out or cancel behind
        // the user's back.
        mHandler.removeCallbacks(myRunnable);

        Helper.unlockScreenOrientation(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.i(TAG, "onActivityResults");
        checkSafeConfigurationStatus(false);
    }

    /**
     * Drives the UI from the stored configuration state and, for SAFE4_WaitingUserAcceptance, from
     * the SAFE license state. With repeat true, a waiting state re-posts itself every UPDATE_RATE
     * until MAX_TIMEOUT has passed since the click. ExtendedMDMState.valueOf throws if the stored
     * string is not a constant name, and exceptions propagate to the caller's try block.
     */
    private void checkSafeConfigurationStatus(boolean repeat){
        final Configuration.ExtendedMDMState state = Configuration.ExtendedMDMState.valueOf(
                getDB().getString("SAFE_CONFIGURATION", Configuration.ExtendedMDM.toString()));
        final SAFE.LicenseActivationState licenseState = SAFE.getLicenseState();
        final KNOX.LicenseActivationState licenseActivationState = KNOX.getLicenseActivationState();
        AppLog.i(TAG, "SAFE configuration = " + state + " internalState="+licenseState+",knox="+licenseActivationState);
        if(MDMWrapper.VERBOSE) {
            AppLog.i(TAG, "MDM:" + state + "\nSAFE-internal: "+licenseState + "\nKNOX-internal: "+licenseActivationState + "\nKNOX:"+KNOX.getKnoxState());
        }
        switch(state) {

            case SAFE4_LicenseError: {
                stopReceivers();
                progressBar.setVisibility(View.GONE);
                contButton.setEnabled(true);
                // The stored error code, or "0" when none is stored, replaces the $ERROR_CODE
                // placeholder; the button is re-enabled so the user can retry.
                message.setText(getBaseContext().getString(R.string.safe_elm_error).replace("$ERROR_CODE", getW().getDB().getString(SharedStorageUID.Names.SAFE_ActivationError.toString(), "0")));
            }
            break;

            // Every signed, unsupported or accepted state counts as success: stop the receivers,
            // show the toast and return to the main screen.
            case SAFE1_Signed:
            case SAFE2_Signed:
            case SAFE3_Signed:
            case Unsupported:
            case SAFE4_LicenseAccepted:{
                stopReceivers();
                progressBar.setVisibility(View.GONE);
                AppToast.makeText(15, this, getString(R.string.safe_elm_success));
                message.setText("");
                goBackToMain();
            }
            break;

            case SAFE4_LicenseKeyRequested:{
                // Promotes a requested key to waiting for the user; the UI is not changed on this
                // pass.
                getW().getDB().setString("SAFE_CONFIGURATION",
                        Configuration.ExtendedMDMState.SAFE4_WaitingUserAcceptance.toString());
            }
            break;

            case SAFE4_WaitingUserAcceptance:{
                switch(licenseState) {

                    case UserHasToPressContinue:
                    case NotInitiated: {
                        progressBar.setVisibility(View.GONE);
                        message.setText("");
                    }
                    break;

                    case WaitForSafeActivation:
                    case WaitForKnoxActivation: {
                        progressBar.setVisibility(View.VISIBLE);
                        message.setText(getBaseContext().getString(R.string.safe_elm_wait));
                        if(repeat) {
                            if((System.currentTimeMillis() - clickTime) > MAX_TIMEOUT) {
                                // A stored mode of 2 sends the user to Splash without cancelling;
                                // any other value, including the default 0, cancels activation
                                // through cancelELM.
                                final long kam = MDM.DB().getLong(Constants.Keys.KnoxActivationMode.name(), 0);
                                if(kam == 2L) {
                                    PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, false);
                                    startActivity(new Intent(this, Splash.class));
                                } else {
                                    stopSafeListener();
                                    stopKnoxListener();
                                    cancelELM();
                                }
                            } else {
                                // Not yet timed out, so check again in one second.
                                mHandler.postDelayed(myRunnable, UPDATE_RATE);
                            }
                        } else {
                            // Called without repeat, so nothing is re-posted and the screen waits
                            // for the next call.
                            progressBar.setVisibility(View.GONE);
                            // in this case we will wait for another call.
                        }
                    }
                    break;

                    case KNOX_LicenseError:{
                        /* Something is wrong */
                    	cancelELM();
                    }
                    break;

                    // SAFE_LicenseError and SAFE_LicenseAccepted do nothing here, and neither do
                    // license states not listed in this inner switch.
                    case SAFE_LicenseError: {
                    }
                    break;

                    case SAFE_LicenseAccepted:{
                    }
                    break;

                }
            }
            break;

            case SAFE4_LicenseActivationUnsupported:{
                goBackToMain();
            }
            break;

        }
    }

    /**
     * Clears the ActivateSafe policy, opens the default screen and forces a connection tagged
     * OnSAFECanceled, the same source cancelELM uses.
     */
    private void goBackToMain() {
        PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, false);
        ActivityHelper.goToDefault(this);
        MDMWrapper.forceConnection(this, PeriodicScheduler.Source.OnSAFECanceled, true);
    }

    private void stopReceivers() {
        stopKnoxListener();
        stopSafeListener();
    }

    private void stopSafeListener() {
        // A non-null filter marks the receiver as registered. The filter is nulled afterwards even
        // if unregistering failed, so a second call does nothing.
        if(safeLicenseIntent !=null){ // if null, listener is not registered
            AppLog.i(TAG, "stopping receiver");
            try{
                ApplicationContext.getContext().unregisterReceiver(this.safeLicenseBroadcast);
            }
            catch(Throwable exe){
                safeLicenseBroadcast = null;
                AppLog.w(TAG,exe.getMessage());
            }
        }
        safeLicenseIntent = null;
    }

    /**
     * Handles the two Knox receivers independently, so a failure on one does not skip the other.
     */
    private void stopKnoxListener() {
        if(knoxLicenseIntent !=null){ // if null, listener is not registered
            AppLog.i(TAG, "stopping knox receiver");
            try{
                ApplicationContext.getContext().unregisterReceiver(this.knoxLicenseBroadcast);
            }
            catch(Throwable exe){
                knoxLicenseBroadcast = null;
                AppLog.w(TAG,exe.getMessage());
            }
        }
        knoxLicenseIntent = null;
        if(knox30LicenseIntent !=null){ // if null, listener is not registered
            AppLog.i(TAG, "stopping knox receiver");
            try{
                ApplicationContext.getContext().unregisterReceiver(this.knox30LicenseBroadcast);
            }
            catch(Throwable exe){
                knox30LicenseBroadcast = null;
                AppLog.w(TAG,exe.getMessage());
            }
        }
        knox30LicenseIntent = null;
    }

    /**
     * Registers on the application context, the same context stopSafeListener unregisters from,
     * and marks the receiver as not exported; a failure only logs and leaves the filter set.
     */
    private void startSafeListener() {
        try {
            AppLog.i(TAG, "starting safe receiver");
            safeLicenseBroadcast = new OnSafeLicenseReceiver("SAFE");
            safeLicenseIntent = new IntentFilter("com.samsung.android.knox.intent.action.LICENSE_STATUS");
            ContextCompat.registerReceiver(ApplicationContext.getContext(), this.safeLicenseBroadcast, safeLicenseIntent, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch(Throwable ex) {
            AppLog.w(TAG,ex.getMessage());
        }
    }

    /**
     * Puts both states into waiting and records clickTime before the immediate check, so that
     * check starts the polling. ContinueAction is started even if that setup threw and cancelELM
     * ran.
     */
    @Override
    public void onClick(View view) {
        try {
            contButton.setEnabled(false);
            SAFE.setState(Configuration.ExtendedMDMState.SAFE4_WaitingUserAcceptance);
            SAFE.setLicenseState(SAFE.LicenseActivationState.WaitForKnoxActivation);
            clickTime = System.currentTimeMillis();
            progressBar.setVisibility(View.VISIBLE);
            message.setText(getString(R.string.safe_elm_wait));
            checkSafeConfigurationStatus(true);
        } catch(Throwable ex) {
        	cancelELM();
        }
        ContinueAction theAction = new ContinueAction();
        theAction.execute(0);
    }

    /**
     * Marks SAFE activation as unsupported, clears the policy, forces a connection tagged
     * OnSAFECanceled and returns to Splash.
     */
    private void cancelELM() {
        contButton.setEnabled(false);
        SAFE.setState(Configuration.ExtendedMDMState.SAFE4_LicenseActivationUnsupported);
        PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, false);
        MDMWrapper.forceConnection(this, PeriodicScheduler.Source.OnSAFECanceled, true);
        startActivity(new Intent(this, Splash.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters here because the receivers were registered on the application context, which
        // outlives this activity.
        try{
            stopSafeListener();
            stopKnoxListener();
        }
        catch(Exception exe) {
            AppLog.e(TAG, exe.getMessage());
        }
    }

    /**
     * Performs activation off the main thread: it returns 0 when the chosen activateLicense call
     * returns and 1 when anything throws. onPostExecute runs on the UI thread and cancels only on
     * 1; on 0 the polling in checkSafeConfigurationStatus decides what comes next.
     */
    private class ContinueAction extends AsyncTask<Integer, String, Long> {

        public ContinueAction(){}

        @Override
        protected Long doInBackground(final Integer... params){

            try {

                AppLog.i(TAG, "activating license [BEGIN]");

                // Waits one second after the click before activating.
                Thread.sleep(1000);

                if(Release.VERBOSE) {
                    AppLog.i(TAG, "KNOX version:" + KNOX3.getKNOXVersionNumber());
                    AppLog.i(TAG, "KNOX 3.0:" + knox30Key);
                    AppLog.i(TAG, "KNOX backwards:" + backwardsKnox30Key);
                    AppLog.i(TAG, "license:" + license);
                    AppLog.i(TAG, "knoxLicense:" + knoxLicense);
                }

                // The order of the branches matters. Version 300 with a 3.0 key takes the first
                // branch; version 150 with a backwards key takes the second; version 250 with a
                // 3.0 key takes the third, as does 150 without a backwards key. Everything else
                // falls back to knoxLicense, which may be null.
                if(KNOX3.getKNOXVersionNumber() >= 280 && knox30Key!=null) {
                    AppLog.i(TAG, "Using KNOX 2.8 activation method");
                    final KnoxEnterpriseLicenseManager mEnterpriseLicenseManager = KnoxEnterpriseLicenseManager.getInstance(ApplicationContext.getContext());
                    // The stored value keeps any backwards_ marker, while activation below uses
                    // the cleaned key.
                    MDMWrapper.getInstance().getDB().setString(Constants.Keys.KnoxLicenseUsed.toString(), knox30Key);
                    mEnterpriseLicenseManager.activateLicense(cleanUp(knox30Key));
                    AppLog.i(TAG, "activating license [END-1]");

                } else  if(KNOX3.getKNOXVersionNumber() < 200 && backwardsKnox30Key!=null) {
                    // Below version 200, the backwards key goes to the older
                    // EnterpriseLicenseManager.
                    final EnterpriseLicenseManager mLicenseManager = EnterpriseLicenseManager
                            .getInstance(getW().getAppContext());
                    /* remove the backwards_ marker from the key */
                    mLicenseManager.activateLicense(cleanUp(backwardsKnox30Key));
                    AppLog.i(TAG, "activating license [END-0]");

                } else  if(KNOX3.getKNOXVersionNumber() < 280 && knox30Key!=null) {
                    AppLog.i(TAG, "mLicenseMgr.activateLicense(...)");
                    final KnoxEnterpriseLicenseManager mLicenseManager = KnoxEnterpriseLicenseManager
                            .getInstance(getW().getAppContext());
                    // In this branch the key is stored and activated unchanged, with no cleanUp.
                    saveLicense(MDMWrapper.getInstance(), Constants.Keys.KnoxLicenseUsed.toString(), knox30Key);
                    mLicenseManager.activateLicense(knox30Key);
                    AppLog.i(TAG, "activating license [END-2]");

                } else {
                    final KnoxEnterpriseLicenseManager mLicenseManager = KnoxEnterpriseLicenseManager
                            .getInstance(getW().getAppContext());

                    mLicenseManager.activateLicense(knoxLicense);
                    AppLog.i(TAG, "activating license [END-3]");
                }
            }
            catch (Throwable ex){
                AppLog.e(TAG, ex.getMessage(),ex);
                 return (long) 1;
            }
            return (long) 0;
        }

        @Override
        protected void onPreExecute(){}

        @Override
        protected void onProgressUpdate(final String... values){}

        @Override
        protected void onPostExecute(final Long result){
            AppLog.i(TAG, "onPostExecute(" + result + ")");
            if(result != 0){
            	cancelELM();
            }
        }

    }

    /**
     * Removes every "backwards_" occurrence, for example "backwards_ABC" becomes "ABC"; both
     * callers pass a key already checked for null.
     */
    private String cleanUp(String key) {
    	return key.replaceAll(BACKWARDS_, "");
    }

    private void saveLicense(MDMWrapper w, String key, String license) {
    	w.getDB().setString(key, license);	
    }
}
