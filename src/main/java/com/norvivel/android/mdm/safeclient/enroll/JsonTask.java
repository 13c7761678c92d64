package com.norvivel.android.mdm.safeclient.enroll;

import android.os.AsyncTask;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.ui.EnrollmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the enrolment JSON of an e-mail lookup in the background and hands the body (null when
 * the fetch fails or the answer is not 200) to EnrollHelper.onResult on the UI thread.
 */
public class JsonTask extends AsyncTask<String, String, String> {

    private static final String TAG = Constants.TAG_PREFFIX + "JSTK";
    private static final int TIMEOUT = 15000;

    private final EnrollmentActivity activity;

    public JsonTask(EnrollmentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                AppLog.w(TAG, "lookup answered " + code);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "lookup failed:" + t.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String json) {
        EnrollHelper.onResult(activity, json);
    }
}
