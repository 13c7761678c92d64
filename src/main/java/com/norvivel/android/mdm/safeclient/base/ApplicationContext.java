/*
 * Keeps the application context in a static field when the process starts, so other code can reach
 * it and the shared AppSettings without a Context argument. reinit() does one-time startup: a
 * StrictMode VM policy, Firebase and the periodic worker. It must run after onCreate has stored
 * the context, because it passes getContext() to both of those. WorkManager takes its
 * configuration from this class and logs at INFO and above.
 */
package com.norvivel.android.mdm.safeclient.base;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.norvivel.android.mdm.safeclient.ui.AppSettings;

public class ApplicationContext extends Application
        implements androidx.work.Configuration.Provider {

    public static final String TAG = Constants.TAG_PREFFIX + "ACTX";

    public static int counter = 0;
    public static boolean VERBOSE = false;
    public static boolean TRACE_APPS = false;

    private static Context context;
    private static boolean started = false;
    private static AppSettings appSettings;


    public static Context getContext() {
        return context;
    }

    public static AppSettings getAppSettings() {
        return appSettings;
    }

    public static void setAppSettings(AppSettings appSettings) {
        ApplicationContext.appSettings = appSettings;
    }

    public static void reinit() {
        // started becomes true only once all three steps succeed, so a failed call is retried in
        // full on the next reinit().
        if (!started) {
            try {
                Log.w(TAG, "AppContext [START]");
                // A VM policy built empty has no checks and no penalties.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                FirebaseApp.initializeApp(ApplicationContext.getContext());
                PeriodicWorker.start(ApplicationContext.getContext());
                Log.w(TAG, "AppContext [DONE]");
                started = true;
            } catch (Throwable e) {
                Log.w(TAG, "AppContext [ERROR]", e);
            }
        }
    }

    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.INFO)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            ApplicationContext.context = getApplicationContext();
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }

        Log.w(TAG, "AppContext [DONE]");

    }

}
