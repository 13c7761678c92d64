/*
 * Activation step that asks for the PIN carried by the activation payload. A match marks the
 * payload confirmed and hands it to ActivationLogic.evolve. A mismatch raises a static attempt
 * counter and, until the limit, shows a status and runs a background wait whose length grows with
 * each failure. It also reacts to two activity results: 97 continues the activation, and 96 with
 * RESULT_OK disables the Splash component.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.qr.Helper;

public class PinConfirmationActivity extends ActivationActivity implements View.OnClickListener {
    private EditText txtPin;
    private Button btnOk;

    /**
     * The two delays grow like a Fibonacci series per wrong PIN: 1000, 2000, 3000, 5000, 8000 ms;
     * they live on the instance, so a new activity restarts at 1000.
     */
    private long waited = 1000;
    private long previously_waited = 0;
    /**
     * Static, so failed attempts keep counting across new instances of this activity in the same
     * process.
     */
    private static long attempts = 0;

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_code);
        initialize();

        btnOk = findViewById(R.id.b_continue);
        btnOk.setOnClickListener(this);

        txtPin = findViewById(R.id.edit_password);
    }

    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.b_continue) {
            Helper.hideKeyboard(this);
            String pin = txtPin.getText().toString();

            boolean debug = Release.VERBOSE;

            // The comparison is exact and case-sensitive, with no trimming of the typed text.
            if (activationPayload.getPin().equals(pin)) {
                setStatus(getString(R.string.pin_valid_activating));
                activationPayload.setPinConfirmed(true);
                ActivationLogic.evolve(activationPayload, this);
            } else {
                attempts++;
                // The limit is passed on the eleventh wrong PIN, which goes back instead of
                // waiting.
                if (attempts > 10) {
                    goBack(false);
                } else {
                    progress_bar.setVisibility(View.VISIBLE);
                    setStatus(getString(R.string.invalid_code_please));
                    new WaitTask().execute(1);
                }
            }
        }
    }

    private void setStatus(final String s) {
        TextView status = findViewById(R.id.status);
        status.setText(s);
        ProgressBar progressBar1 = findViewById(R.id.progressBar1);
        progressBar1.setEnabled(s.length() > 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG,"onActivityResult: " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Code 97 finishes this screen and then advances the activation with the same payload.
            if (requestCode == 97) {
                finish();
                ActivationLogic.evolve(activationPayload, this);
            } else if (requestCode == 96) {
                if (resultCode == RESULT_OK) {
                    PackageManager packageManager = getPackageManager();
                    // DONT_KILL_APP keeps the process running while the Splash component is
                    // disabled.
                    packageManager.setComponentEnabledSetting(new ComponentName(this, Splash.class),PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    finish();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sleeps off the retry delay on a background thread, then enables the button and hides the
     * progress bar on the UI thread.
     */
    private class WaitTask extends AsyncTask<Integer, String, Long> {

        @Override
        protected Long doInBackground(Integer... params) {
            try {
                // Next delay is the sum of the last two; the fields are then shifted so the
                // following call grows again.
                long wait = waited + previously_waited;
                Thread.sleep(wait);
                previously_waited = waited;
                waited = wait;

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); //re-interrupt the thread
                e.printStackTrace();
            }

            return (long) 0;
        }

        @Override
        protected void onPostExecute(Long p) {
            // The button is re-enabled here even when the sleep was interrupted.
            btnOk.setEnabled(true);
            progress_bar.setEnabled(false);
            progress_bar.setVisibility(View.GONE);
        }
    }
}
