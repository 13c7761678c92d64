/*
 * Schedules background work through WorkManager. trigger enqueues two one-time requests for the
 * same source: one on BackgroundMainWorker that needs a connected network, and one on
 * OfflineMainWorker that needs none. Each uses its own unique name with REPLACE, so a new trigger
 * restarts both delays instead of piling up work. kickGps and kickAppDownload start GpsWorker and
 * DownloadWorker without delay. Source names each reason for a trigger and reaches the workers as
 * the mode string.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;

import java.util.concurrent.TimeUnit;

public class PeriodicScheduler {

    private static final String TAG = Constants.TAG_PREFFIX + "PSCH";

    public static void trigger(Source source) {

        // delay before the workers run, depending on the trigger source.
        int minimumInSeconds = 5;

        // Sources not listed keep the 5-second default. OnSMS waits 1 second, OnTokenRefreshed 60,
        // OnWriteSettings 30, and OnPolicyCompliance 0. The arrow form has no fall-through, so
        // each source matches at most one case.
        switch (source) {
            case OnSMS, OnGCMCommand, OnConnectRequest, OnMainActivity, OnPushCommand -> minimumInSeconds = 1;
            case OnTokenRefreshed -> minimumInSeconds = 60;
            case OnPolicyCompliance -> minimumInSeconds = 0;
            case OnWriteSettings -> minimumInSeconds = 30;
        }

        // connection loop.
        try {
            AppLog.w(TAG, "Background job triggered in " + minimumInSeconds + " seconds (" + source + ")");

            // The source name becomes the mode input the worker reads.
            Data inputData = new Data.Builder()
                    .putString("mode", source.toString())
                    .build();

            // The worker starts only after the initial delay has passed and a connected network is
            // available; without a network the request waits.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest mirrorWork = new OneTimeWorkRequest.Builder(BackgroundMainWorker.class)
                    .setInputData(inputData)
                    .setInitialDelay(minimumInSeconds, TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .build();

            // REPLACE cancels a pending connection-loop request along with its remaining delay.
            // Several triggers in a row therefore collapse into one run after the last one's
            // delay.
            WorkManager.getInstance(ApplicationContext.getContext()).enqueueUniqueWork("connection-loop", ExistingWorkPolicy.REPLACE, mirrorWork);
        } catch (Throwable e) {
            AppLog.w(TAG, "error:" + e.getMessage(), e);
        }

        // offline worker
        try {
            Data inputData = new Data.Builder()
                    .putString("mode", source.toString())
                    .build();

            // NOT_REQUIRED lets this worker run after the same delay with no network.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .build();

            OneTimeWorkRequest mirrorWork = new OneTimeWorkRequest.Builder(OfflineMainWorker.class)
                    .setInputData(inputData)
                    .setInitialDelay(minimumInSeconds, TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .build();

            // This uses a separate unique name, so the connection-loop request never replaces it.
            // Each block has its own catch, so a failure in one does not stop the other from being
            // enqueued.
            WorkManager.getInstance(ApplicationContext.getContext()).enqueueUniqueWork("connection-offline-loop", ExistingWorkPolicy.REPLACE, mirrorWork);
        } catch (Throwable e) {
            AppLog.w(TAG, "error:" + e.getMessage(), e);
        }
    }

    /**
     * Enqueues GpsWorker with mode manual and no delay or constraints. A second call replaces a
     * gps-worker request that has not finished.
     */
    public static void kickGps() {
        try {
            AppLog.w(TAG,  "kick gps ");

            Data inputData = new Data.Builder()
                    .putString("mode", "manual")
                    .build();

            OneTimeWorkRequest mirrorWork = new OneTimeWorkRequest.Builder(GpsWorker.class)
                    .setInputData(inputData)
                    .build();

            AppLog.w(TAG, "Launching gps-worker");
            WorkManager.getInstance(ApplicationContext.getContext()).enqueueUniqueWork("gps-worker", ExistingWorkPolicy.REPLACE, mirrorWork);
        } catch (Exception e) {
            MDMLogger.writeInfo(TAG, "[create alarm for GPS]= FAILED! = " + e.getMessage());
        }
    }

    /**
     * Uses plain enqueue rather than unique work, so each call adds another DownloadWorker, even
     * for the same package. The empty Constraints impose no conditions. Unlike the other methods,
     * this one lets WorkManager exceptions reach the caller.
     */
    public static void kickAppDownload(String packageToDownload) {

        Data inputData = new Data.Builder()
                .putString("key", packageToDownload)
                .build();

        Constraints constraints = new Constraints.Builder().build();

        OneTimeWorkRequest mirrorWork = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(ApplicationContext.getContext()).enqueue(mirrorWork);
    }

    /**
     * Any constant can be passed to trigger, but only those named in its switch change the delay.
     * The name also reaches the workers as their mode.
     */
    public enum Source {
        OnSMS,
        OnGCMCommand,
        OnAntiDozeService,
        OnConnectRequest,
        OnContainerReady,
        OnSAFECanceled,
        OnExchageCallback,
        OnMainActivity,
        OnNewCodeEntered,
        OnSimChanged,
        OnPasswordChanged,
        OnProfileEnabled,
        OnUserRequest,
        OnProfileDisabled,
        OnUntrustedActivity,
        OnManualConnection,
        OnActivationFinished,
        OnVersionChanged,
        OnTokenRefreshed,
        OnRequestProtectedApps,
        OnEMMAccountReady,
        OnEMMAccountFailed,
        OnEMMEnvironmentReady,
        OnOwnerShipSuccess,
        OnInventoryUpdate,
        OnBoot,
        OnPush,
        OnUninstallRequest,
        OnDownloadManager,
        OnPolicyAccepted,
        OnJsonCommand,
        OnPolicyCompliance,
        OnLocationSuccess,

        OnLocationPermissionAccepted,

        OnUI,
        OnAttestationResult,
        OnStopUserIdentify,
        OnPolicyChanged,
        OnSimChange,
        PlayIntegrity,
        OnWipe, OnWriteSettings, OnEsimCallBackReady, AppUpdateResponse, UserRemoved, OnPushCommand
    }
}
