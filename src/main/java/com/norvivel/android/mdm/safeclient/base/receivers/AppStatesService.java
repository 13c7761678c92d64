/*
 * Receives keyed app states that other apps report through the androidx enterprise feedback
 * library. Each state is logged as one info line and nothing else is stored or acted on.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import androidx.enterprise.feedback.KeyedAppStatesService;
import androidx.enterprise.feedback.ReceivedKeyedAppState;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.util.Collection;

public class AppStatesService extends KeyedAppStatesService {

    final static String TAG = Constants.TAG_PREFFIX + "ASS";

    @Override
    public void onReceive(Collection<ReceivedKeyedAppState> collection, boolean requestsSync) {
        // The requestsSync flag belongs to the whole batch, so the same marker is added to each
        // state's line.
        for (ReceivedKeyedAppState appState : collection) {
            // Line format is timestamp, package, key, data and message. For example, timestamp
            // 1000, package "p", key "k", data "d" and message "m" with a sync request give "1000
            // p:k=d (m) - SYNC REQUESTED". A null field appears as "null".
            String message = new StringBuilder()
                    .append(appState.getTimestamp())
                    .append(" ")
                    .append(appState.getPackageName())
                    .append(":")
                    .append(appState.getKey())
                    .append("=")
                    .append(appState.getData())
                    .append(" (")
                    .append(appState.getMessage())
                    .append(")")
                    .append(requestsSync ? " - SYNC REQUESTED" : "")
                    .toString();
            AppLog.i(TAG, "ReceivedKeyedAppState " + message);
        }
    }
}
