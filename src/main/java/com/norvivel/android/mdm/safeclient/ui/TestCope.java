/*
 * Applies a base64-encoded JSON server response on a background `AsyncTask`. The task decodes and
 * parses it, requires a status of "success", and runs each command in order on the worker thread.
 * It then shows a toast and finishes the parent on the UI thread. A failing command is logged and
 * skipped. Any other failure is reported through `BootAudit`, and the parent stays open.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.receivers.ServerNotificationHelper;
import com.norvivel.android.mdm.safeclient.base.tools.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestCope {

    public static final String TAG = Constants.TAG_PREFFIX+"COPE";

    public static void run(DefaultActivity parent, String repose)
    {
        ApplyPolicies apply = new ApplyPolicies(parent);
        String[] params = new String[]{ repose };
        apply.execute(params);
    }

    static class ApplyPolicies extends AsyncTask<String, Void, String> {

        private final Activity parent;
        private String error;
        private JSONObject enrollment;

        public ApplyPolicies(Activity activity) {
            this.parent = activity;
        }

        @Override
        protected String doInBackground( final String... params) {
            JSONObject json = new JSONObject();
            try {
                /*
                 * params0 - response in BASE64
                 */
                String decoded = new String(Base64.decode( params[0] ));
                json = new JSONObject(decoded);
                // The comparison ignores case, so "SUCCESS" passes. Any other status throws with
                // the server's `error_description` as the message, which skips all commands.
                if ( !JS.s(json,"status").equalsIgnoreCase("success")) {
                    String message = JS.s(json,"error_description");
                    throw new Exception(message);
                }
                JSONArray commands = JS.array(json,"commands");

                for (int i = 0; i < commands.length(); i++) {
                    // Each command has its own try block, so one failure does not stop the
                    // commands that follow.
                    try {
                        ServerNotificationHelper.executeInSameThread(JS.child(commands, i));
                    } catch (Throwable t) {
                        Log.e(TAG,t.getMessage(),t);
                    }
                }
                // `finish` and the toast must run on the UI thread, because `doInBackground` runs
                // on a worker thread.
                parent.runOnUiThread(() -> {
                    AppToast.makeText(22, parent, "COPE OK");
                    parent.finish();
                });

            } catch (Throwable t) {
                BootAudit.e(TAG, t.getMessage(), t);
            }
            // The result is always null, so `onPostExecute` has nothing to use.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // no need to do anything with result
        }

    }
}
