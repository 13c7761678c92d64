package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.qr.Helper;
import com.norvivel.android.mdm.safeclient.enroll.EnrollHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;

import java.io.IOException;

/**
 * First screen of a device that is not enrolled. It looks for an activation by itself (KME, SMS
 * inbox, activation.qr file) and lets the user type an activation code or look one up by e-mail.
 * A found or typed payload goes on through ActivationLogic.evolve.
 */
public class EnrollmentActivity extends ActivationActivity implements View.OnClickListener {

    private static final String TAG = Constants.TAG_PREFFIX + "ENRL";

    private EditText txtCode;
    private EditText txtEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enrollment);

        // Work-profile provisioning (AFWHelper) starts its system screen from this activity.
        ApplicationContext.setAppSettings(new AppSettings(this));

        txtCode = findViewById(R.id.edit_code);
        txtEmail = findViewById(R.id.edit_email);
        Button activate = findViewById(R.id.b_continue);
        activate.setOnClickListener(this);
        Button email = findViewById(R.id.b_email);
        email.setOnClickListener(this);

        progress_bar = findViewById(R.id.progressBar1);
        setBusy(getString(R.string.enrollment_searching));

        new AsyncInboxScan(this).execute();
    }

    @Override
    public void onClick(View v) {
        Helper.hideKeyboard(this);
        if (v.getId() == R.id.b_continue) {
            String code = txtCode.getText().toString().trim();
            if (code.length() == 0) {
                return;
            }
            // A typed code is read like the content of a QR code, "(" Base64 ")"; the brackets
            // may be left out.
            if (!code.startsWith("(")) {
                code = "(" + code + ")";
            }
            if (PayloadValidator.valid(this, code, ActivationPayload.Origin.QR)) {
                try {
                    provision(code, ActivationPayload.Origin.QR);
                } catch (IOException e) {
                    refuse(e);
                }
            }
        } else if (v.getId() == R.id.b_email) {
            String email = txtEmail.getText().toString().trim();
            if (email.length() == 0) {
                return;
            }
            setBusy(getString(R.string.enrollment_searching));
            EnrollHelper.start(this, email);
        }
    }

    /**
     * Goes on with an activation payload in its wire form "(Base64)". Without a code, nothing was
     * found and the screen waits for the user. A code that is not Base64 throws IOException; one
     * that does not hold a payload is refused on the screen with the payload's own message.
     */
    public void provision(String code, ActivationPayload.Origin origin) throws IOException {
        setBusy("");
        if (code == null) {
            AppLog.i(TAG, "no activation found, origin:" + origin);
            return;
        }
        String decoded = ActivationLogic.decode(code);
        ActivationPayload payload;
        try {
            payload = new ActivationPayload(decoded, origin);
        } catch (Exception e) {
            refuse(e);
            return;
        }
        AppLog.i(TAG, "provisioning, origin:" + origin);
        ActivationLogic.evolve(payload, this);
    }

    private void refuse(Exception e) {
        AppLog.w(TAG, "refused:" + e.getMessage());
        setBusy("");
        setStatus(getString(R.string.invalid_activation_code) + e.getMessage());
    }

    private void setBusy(String message) {
        setStatus(message);
        if (progress_bar != null) {
            progress_bar.setVisibility(message.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void setStatus(String s) {
        TextView status = findViewById(R.id.status);
        status.setText(s);
    }

    /**
     * Back from the first screen asks before leaving to the home screen.
     */
    @Override
    public void onBackPressed() {
        tryBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.i(TAG, "onActivityResult:" + requestCode + ":" + resultCode);
        // The work profile is created by the system; the profile's own copy of the app goes on.
        if (requestCode == AFWHelper.REQUEST_PROVISION_MANAGED_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                AppToast.makeText(43, this, getString(R.string.afw_provisioning_success));
                finish();
            } else {
                setStatus(getString(R.string.afw_provisioning_failed));
            }
        }
    }
}
