/*
 * JobIntentService that runs the periodic scheduler or the GPS kick in the background. enqueueWork
 * records the caller's context, writes the job type's name into the intent action and enqueues it
 * under JOB_ID. onHandleWork wakes the looper, then turns the action back into a
 * WakefulIntentService.Type and dispatches on it to PeriodicScheduler.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.listeners.LooperHelper;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

public class AntiDozeService extends JobIntentService {

    private static final String TAG = Constants.TAG_PREFFIX + "ADS";

    /**
     * Fallback used when ApplicationContext.getContext() returns null; it holds the context passed
     * to the latest enqueueWork call.
     */
    private static Context lastContext;
    /**
     * Every job of this service is enqueued under this one ID.
     */
    public static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent intent, WakefulIntentService.Type type) {
        ApplicationContext.reinit();
        lastContext = context;
        // Overwrites any action the caller set, because onHandleWork recovers the job type from
        // the action name with valueOf.
        intent.setAction(type.name());
        enqueueWork(context, AntiDozeService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            // A looper failure is only logged, so the job still goes on to dispatch.
            LooperHelper.wake();
        } catch (Throwable e) {
            AppLog.w(TAG, "Fatal error preparing looper:" + e.getMessage());
        }
        try {

            Context localContext = ApplicationContext.getContext();
            if (localContext == null) {
                AppLog.w(TAG, "Context is null");
                localContext = lastContext;
            }

            // Processing continues even when no context is available.
            if (localContext == null) {
                AppLog.w(TAG, "Context is still null");
            }

            // An action that names no Type, or a null action, throws here and is caught by the
            // outer handler, so the job ends without dispatching.
            WakefulIntentService.Type jobType = WakefulIntentService.Type.valueOf(intent.getAction());

            switch (jobType) {
                // DailyService and AppService both trigger the periodic scheduler, GPS_Service
                // only kicks GPS, and any other type is ignored.
                case DailyService:
                case AppService:
                    PeriodicScheduler.trigger(PeriodicScheduler.Source.OnAntiDozeService);
                    break;
                case GPS_Service:
                    PeriodicScheduler.kickGps();
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            AppLog.e(TAG, "Fatal error:" + e.getMessage(), e);
        }
    }
}
