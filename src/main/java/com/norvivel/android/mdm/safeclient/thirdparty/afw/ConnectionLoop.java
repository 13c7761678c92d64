package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.daemon.ManagedUserHelper;

/**
 * Steps run around each connection loop of the daemon, only when the network is up.
 */
public class ConnectionLoop {

    private static final String TAG = Constants.TAG_PREFFIX + "CLOOP";

    /**
     * A managed secondary user takes the primary user's payload before it reports; without a
     * stored primary token this does nothing.
     */
    public static void beforeConnectionLoop() {
        try {
            ManagedUserHelper.beforeConnection(false, false);
        } catch (Throwable e) {
            AppLog.w(TAG, "beforeConnectionLoop:" + e.getMessage(), e);
        }
    }

    /**
     * A day schedule the connection has just stored is put in place without waiting for a reboot.
     */
    public static void afterConnectionLoop() {
        try {
            if (AfwScheduler.isScheduled()) {
                AfwScheduler.run();
            }
        } catch (Throwable e) {
            AppLog.w(TAG, "afterConnectionLoop:" + e.getMessage(), e);
        }
    }
}
