package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.thirdparty.samsung.AttestationHelper;

/**
 * Attestation state is cleared both when the operation was queued and when the server confirmed
 * it.
 */
public class ConnectionHelper {
    // operation was queued for later
    public static void onQueued() {
        AttestationHelper.clear();
    }

    // successfully sent to server and confirmed
    public static void onServerSuccessfulResponse() {
        AttestationHelper.clear();
    }
}
