/*
 * Keeps a server-connection pause in static fields mirrored to the MDM database. handle turns a
 * JSON command into an end time and an enabled flag. The setters write both memory and the
 * database, and allowConnections and findPauseUntil load the stored values on first use before
 * reading them. A pause lasts at most two days.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.ui.JS;

import org.json.JSONObject;

public class PauseConnections {
    public static final int PAUSE_MAX_DURATION_SECONDS = 2 * 24 * 60 * 60; //2 days
    private static final String TAG = Constants.TAG_PREFFIX + "PSCN";
    private static long pauseUntil;
    private static boolean enabled;
    /**
     * Set true by either setter or by ensureValues. Once true, the database is not read again for
     * the life of the process.
     */
    private static Boolean loaded = false;

    public static void setEnabled(boolean enab) {
        enabled = enab;
        loaded = true;
        MDM.DB().setLong(Constants.Keys.PauseConnectionsEnabled.name(), enabled ? 1 : 0);
    }

    public static void setPauseUntil(long time) {
        pauseUntil = time;
        loaded = true;
        MDM.DB().setLong(Constants.Keys.PauseConnectionsUntil.name(), time);
    }

    public static void report() {
        AppLog.w(TAG, "Pause connections:" + enabled + "," + pauseUntil + "," + loaded);
    }

    /**
     * Returns false only while enabled and the current time is before a nonzero pauseUntil. After
     * the end time passes, the pause is cleared in memory only; the database keeps the old values
     * until a setter runs.
     */
    public static boolean allowConnections() {
        ensureValues();

        // no override.
        if (!enabled) {
            return true;
        }

        if (pauseUntil == 0) {
            return true;
        }

        if (System.currentTimeMillis() < pauseUntil) {
            return false;
        }

        enabled = false;
        pauseUntil = 0;
        report();
        return true;
    }

    public static void handle(final JSONObject jsonObject) {
        boolean enabled = JS.b(jsonObject, "enabled");
        if (enabled) {
            // Defaults to one hour, and longer values are cut to 172,800 seconds. For example,
            // durationSeconds 300 sets pauseUntil to now plus 300,000 ms.
            long seconds = jsonObject.optLong("durationSeconds", 60 * 60);
            if (seconds > PAUSE_MAX_DURATION_SECONDS) {
                seconds = PAUSE_MAX_DURATION_SECONDS;
            }

            PauseConnections.setPauseUntil(System.currentTimeMillis() + (seconds * 1000));
            PauseConnections.setEnabled(true);
            report();
        } else {
            PauseConnections.setEnabled(false);
            report();
            // Disabling the pause also resets the stored server error count to zero.
            MDM.DB().setLong(Constants.Keys.ServerErrorCount.name(), 0);
        }
    }

    public static long findPauseUntil() {

        ensureValues();

        return pauseUntil;
    }

    private static void ensureValues() {
        if (loaded) {
            return;
        }

        pauseUntil = MDM.DB().getLong(Constants.Keys.PauseConnectionsUntil.name(), 0);
        enabled = (MDM.DB().getLong(Constants.Keys.PauseConnectionsEnabled.name(), 0) == 1);
        loaded = true;
    }
}
