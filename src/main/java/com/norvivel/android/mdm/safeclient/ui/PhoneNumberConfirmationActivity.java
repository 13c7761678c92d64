/*
 * Collects a phone number, prefilled with a country-based suggestion, and on Continue starts one
 * of three confirmation flows. The flow depends on the build flavor and on the server version
 * stored in the local DB, and each flow first removes the Notifications record whose id is in the
 * static notificationId. An invalid number only shows a status message and starts nothing. A
 * static flag tracks whether the screen is between onResume and onPause, and Back asks for
 * confirmation before leaving for the default screen.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.qr.Helper;
import com.norvivel.android.mdm.safeclient.base.tools.PhoneConfirmationService;
import com.norvivel.android.mdm.safeclient.base.tools.SmsApiConfirmationService;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.base.tools.WaitForPhoneConfirmation;
import com.norvivel.android.mdm.safeclient.base.ui.MessageConfirmationBox;
import com.norvivel.android.mdm.safeclient.util.CountryCodes;

public class PhoneNumberConfirmationActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = Constants.TAG_PREFFIX + "PNCA";
    private EditText txtPin;
    private ProgressBar progress_bar;
    /**
     * Static and not assigned anywhere in this class; clearPolicy deletes the Notifications record
     * with this id, so it must hold the right id before Continue is pressed.
     */
    public static long notificationId;

    /**
     * Static, so it is shared by every instance; true only between onResume and onPause.
     */
    private static boolean activityVisible = false;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    private static void setActivityVisible(boolean bool) {
        activityVisible = bool;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActivityVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setActivityVisible(false);
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_number_confirmation_activity);

        Button btnSubmit = findViewById(R.id.b_continue);
        btnSubmit.setOnClickListener(this);

        txtPin = findViewById(R.id.edit_phone);

        String phone = CountryCodes.suggest(this);
        txtPin.setText(phone);
        // Puts the cursor after the suggested number so the user can keep typing.
        txtPin.setSelection(txtPin.getText().length());

        progress_bar = findViewById(R.id.progressBar1);
        // Hidden until the first invalid entry makes it visible.
        progress_bar.setVisibility(View.GONE);
    }

    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.b_continue) {
            Helper.hideKeyboard(this);

            String phone = txtPin.getText().toString();

            // A number that fails isGlobalPhoneNumber stops here: the status text and progress bar
            // show and no confirmation flow starts.
            if (!PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
                setStatus(getString(R.string.invalid_code_please));
                progress_bar.setVisibility(View.VISIBLE);
            } else {
                // A missing key yields "0", which is below both thresholds, so a non-Play build
                // with no stored version uses WaitForPhoneConfirmation.
                String serverVersion = getDB().getString(Constants.Keys.ServerVersion.toString(), "0");
                // Versions are compared part by part as numbers, so "5.9.00" sorts before
                // "5.38.00". Play Store builds always take
                // the SMS API branch.
                if (!Release.PLAYSTORE && StringHelper.compareVersions(serverVersion, "5.38.00") < 0) {
                    // Non-Play builds by server version: "5.20.00" takes PhoneConfirmationService,
                    // "5.10.00" takes WaitForPhoneConfirmation, and "5.38.00" or later falls to
                    // the SMS API branch.
                    if (StringHelper.compareVersions(serverVersion, "5.15.00") >= 0) {
                        clearPolicy();
                        new PhoneConfirmationService(this, phone).launch();
                    } else {
                        clearPolicy();
                        new WaitForPhoneConfirmation(this, phone).launch();
                    }
                } else {
                    clearPolicy();
                    new SmsApiConfirmationService(this, phone).launch();
                    // The SMS retriever starts after the service is launched; both listeners are
                    // empty, so whether it started has no effect here.
                    Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

                    task.addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Successfully started retriever, expect broadcast intent
                        }
                    });

                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Failed to start retriever, inspect Exception for more details
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs before every flow so the notification that led to this screen is removed once a flow
     * begins.
     */
    private void clearPolicy() {
        MDM.DB().removeById("Notifications",  notificationId);
    }

    /**
     * The progress bar is enabled only when the message is non-empty.
     */
    private void setStatus(final String s) {
        TextView status = findViewById(R.id.status);
        status.setText(s);
        ProgressBar progressBar1 = findViewById(R.id.progressBar1);
        progressBar1.setEnabled(s.length() > 0);
    }

    @Override
    public void onBackPressed() {
        tryBack();
    }

    /**
     * Leaving needs a Yes; dismissing the box keeps the user on this screen.
     */
    private void tryBack() {
        MessageConfirmationBox runner = new MessageConfirmationBox() {
            @Override
            public void onYesClicked() {
                ActivityHelper.goToDefault(PhoneNumberConfirmationActivity.this);
            }
        };

        runner.show(this, getString(R.string.ownership_please_confirm_cancel));
    }
}
