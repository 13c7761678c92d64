/*
 * Downloads an app file for a queued policy command and hands it on for installation. The command
 * is read by key from the PolicyUserCommandsList collection. Its "source" URL is streamed to the
 * "downloadFile" path, while progress fields and a heartbeat timestamp are saved to the same item.
 * On completion the item's type becomes InstallDownloadedApp, and the worker polls for up to 20
 * seconds for it to be handled. clearPending resets in-progress commands whose heartbeat is older
 * than three minutes back to DownloadApp.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadWorker extends Worker {

    /**
     * Heartbeat key, refreshed during the download and read by clearPending to detect an inactive
     * worker.
     */
    public static final String WORKER_UPDATED_AT = "workerUpdatedAt";
    private static final String TAG = Constants.TAG_PREFFIX + "DWRK";

    /**
     * A null collection returns at once. Each item is handled in its own try, so one malformed
     * entry does not stop the rest.
     */
    public static void clearPending() {
        String mListName = Constants.Collections.PolicyUserCommandsList.toString();
        LinkedList<NoSQLObject> items = MDMWrapper.getInstance().getDB().getAll(mListName);
        if (items == null) return;
        for (NoSQLObject item: items) {
            try {
                JSONObject jo = new JSONObject(item.getValue());
                if (jo.optString("type","").equalsIgnoreCase("DownloadAppInProgress")) {
                    // Three minutes is 180,000 ms. For example, a heartbeat 200,000 ms old is
                    // stale, while one 100,000 ms old is left alone. An item with no heartbeat
                    // reads as 0 and so always counts as stale.
                    if (System.currentTimeMillis() - jo.optLong(WORKER_UPDATED_AT) > 3 * 60 * 1000) {
                        AppLog.i(TAG, "Inactive process detected");
                        // stale process
                        jo.put("type", "DownloadApp");
                        jo.remove("downloadedAt");
                        jo.put("downloadStarted",false);
                        // Written back under the value of the item's own "key" field.
                        MDMWrapper.getInstance().getDB()
                                .safePushAs(Constants.Collections.PolicyUserCommandsList.toString(),
                                        jo.optString("key"),
                                        jo.toString(), 0);
                    }
                }
            } catch (Throwable t) {
                AppLog.e(TAG, t.getMessage(),t);
            }
        }
    }

    public DownloadWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.w(TAG, "===============[START]===============");

        NoSQLObject item = null;
        Data input = getInputData();
        String key = input.getString("key");
        item = MDMWrapper.getInstance().getDB().get(Constants.Collections.PolicyUserCommandsList.toString(), key);
        // A missing command fails the job without touching any record.
        if (item == null) {
            Log.w(TAG, "===============[ERROR: " + key + " not found]===============");
            return Result.failure();
        }
        try {
            JSONCursor jc = item.toJSONCursor();
            Log.w(TAG, "======> " + jc.toString());
            String fileName = jc.optString("downloadFile");

            File destinationFile = new File(fileName);

            URL url = new URL(jc.getString("source"));
            URLConnection conn = url.openConnection();
            // The HEAD request on this connection supplies the content length, while the body is
            // read through a separate stream opened from the URL.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection)conn).setRequestMethod("HEAD");
            }
            conn.connect();

            long lastDownloadSave = System.currentTimeMillis();
            BufferedInputStream in = new BufferedInputStream(url.openStream());
            OutputStream out;
            // If the output file cannot be opened, the input stream is closed before the error is
            // rethrown to the outer handler.
            try {
                out = Files.newOutputStream(destinationFile.toPath());
            } catch (Throwable e) {
                try {in.close();}catch(Exception iox){};
                throw e;
            }

            // This is -1 when the server sends no length. In that case no percentage is saved, and
            // the byte count actually read replaces it after the loop.
            long totallength = conn.getContentLength();
            try {
                item.putJson("fileSizeBytes", totallength);
                item.save();

                final byte data[] = new byte[BUFFER_SIZE];
                int count;
                long total = 0;
                while ((count = in.read(data)) != -1) {
                    out.write(data, 0, count);
                    total += count;
                    // For example, 32,768 of 131,072 bytes gives 25.0.
                    double progress = (double) total * 100. / (double) totallength;
                    long now = System.currentTimeMillis();

                    // Progress is saved at most about every 200 ms, and each save also refreshes
                    // the heartbeat that clearPending checks.
                    if (now - lastDownloadSave > 200) {
                        Log.i(TAG, "Downloaded: " + progress);
                        if (totallength > 0) item.putJson("downloadPercent", (int) progress);
                        item.putJson("downloadedSoFarBytes", total);
                        item.putJson(WORKER_UPDATED_AT, System.currentTimeMillis());
                        item.save();
                        lastDownloadSave = now;
                    }
                }
                out.flush();
                if (totallength < 0) totallength = total;
            } finally {
                try {out.close();}catch(Exception iox){};
                try {in.close();}catch(Exception iox){};
            }

            AppLog.i(TAG, "Download successful:" + destinationFile.getAbsolutePath());

            // The type change and the full byte counts mark the download as complete in the stored
            // item.
            item.putJson("type", Constants.PolicyType.InstallDownloadedApp.toString());
            item.putJson("downloadPercent", 100);
            item.putJson("downloadedSoFarBytes", totallength);
            item.putJson("fileSizeBytes", totallength);
            item.putJson("downloadStarted", false);
            item.putJson(WORKER_UPDATED_AT, System.currentTimeMillis());
            item.save();

            boolean ok = false;
            // Polls once a second for at most 20 seconds. The item counts as handled when it has
            // been deleted or its "processed" flag is set.
            for (int i=0; i<20; i++) {
                Thread.sleep(1000); // processing will take time
                item = MDMWrapper.getInstance().getDB().get(Constants.Collections.PolicyUserCommandsList.toString(), key);
                if (item == null) {
                    ok = true;
                    Log.i(TAG, "Processed!");
                    break;
                } else if (item.bool("processed")) {
                    ok = true;
                    Log.i(TAG, "Processed!");
                    break;
                }
            }
            // If neither happened within the wait, the user is pinged.
            if (!ok) {
                PolicyHelper.pingUser();
            }

            Log.w(TAG, "===============[END-OK]===============");
            return Result.success(new Data.Builder().putString("result", "error").build());

        } catch (Throwable t) {
            try {
                item.putJson("type", Constants.PolicyType.DownloadApp.toString());
                item.putJson("error", "ERR");
                item.save();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AppLog.w(TAG, t.getMessage(), t);
            t.printStackTrace();
            Log.w(TAG, "===============[END-FAILURE]===============");
            return Result.failure();
        }
    }

    /**
     * Size of the read buffer used for each loop iteration: 64 KiB.
     */
    private static final int BUFFER_SIZE = 64 * 1024;


    @Override
    public void onStopped() {

    }
}
