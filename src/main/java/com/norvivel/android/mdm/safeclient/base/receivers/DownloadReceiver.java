/*
 * Reads the DownloadManager download id from a received broadcast. The id is -1 when the extra is
 * missing and stays 0 when the intent itself is null.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.android.mdm.safeclient.base.Constants;

public class DownloadReceiver extends BroadcastReceiver {

    private static final String TAG = Constants.TAG_PREFFIX + "DRX";

    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadId = 0;

        if (intent != null) {
            downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        }
    }
}
