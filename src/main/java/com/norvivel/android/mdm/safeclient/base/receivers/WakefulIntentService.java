package com.norvivel.android.mdm.safeclient.base.receivers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

/**
 * An IntentService that keeps the CPU awake while it handles each intent; subclasses do the work
 * in handleWakefulIntent.
 */
abstract public class WakefulIntentService extends IntentService {

    private static final String TAG = Constants.TAG_PREFFIX + "WIS";

    /**
     * The background jobs, as AntiDozeService carries them in the intent action.
     */
    public enum Type {
        AppService,
        DailyService,
        GPS_Service
    }

    private final Type type;

    /**
     * A null type is taken from the name, which then must be a Type name.
     */
    public WakefulIntentService(String name, Type type) {
        super(name);
        this.type = type != null ? type : Type.valueOf(name);
    }

    abstract protected void handleWakefulIntent(Intent intent);

    @Override
    final protected void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":" + type);
        lock.acquire(10 * 60 * 1000L);
        try {
            handleWakefulIntent(intent);
        } catch (Throwable t) {
            AppLog.e(TAG, type + ":" + t.getMessage(), t);
        } finally {
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
