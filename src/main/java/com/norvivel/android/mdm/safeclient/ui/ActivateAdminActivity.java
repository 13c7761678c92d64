package com.norvivel.android.mdm.safeclient.ui;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdmin;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;

/**
 * Asks the user to enable the app's device administrator during activation. Once it is enabled,
 * the screen closes and activation moves on with the payload.
 */
public class ActivateAdminActivity extends ActivationActivity implements View.OnClickListener {

    private static final String TAG = Constants.TAG_PREFFIX + "AADM";
    /**
     * Request code of the system's "add device admin" screen; the same code the PIN screen treats
     * as "continue the activation".
     */
    static final int REQUEST_ADD_DEVICE_ADMIN = 97;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_admin);
        Button continueButton = findViewById(R.id.b_continue);
        continueButton.setOnClickListener(this);
        initialize();
        if (savedInstanceState == null) {
            requestAdmin();
        }
    }

    @Override
    public void onClick(View view) {
        requestAdmin();
    }

    private void requestAdmin() {
        if (MDMDeviceAdmin.isEnabled(this)) {
            proceed();
            return;
        }
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MDMDeviceAdminReceiver.getComponentName(this));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_explanation));
        startActivityForResult(intent, REQUEST_ADD_DEVICE_ADMIN);
    }

    /**
     * A refused request leaves the screen open, so the user can try again with the button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.i(TAG, "onActivityResult:" + requestCode + ":" + resultCode);
        if (requestCode == REQUEST_ADD_DEVICE_ADMIN && MDMDeviceAdmin.isEnabled(this)) {
            proceed();
        }
    }

    private void proceed() {
        finish();
        ActivationLogic.evolve(activationPayload, this);
    }
}
