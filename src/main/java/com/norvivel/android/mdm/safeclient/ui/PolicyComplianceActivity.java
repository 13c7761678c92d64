package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.helpers.Android11Helper;

import java.util.ArrayList;

/**
 * Android 10+ provisioning as device owner or work profile. The system first asks which mode to
 * provision (GET_PROVISIONING_MODE, with the admin extras of the QR/KME/zero-touch setup and the
 * device's IMEI and serial number): the activation those extras carry is stored there. After
 * provisioning it shows ADMIN_POLICY_COMPLIANCE, which this screen accepts.
 */
public class PolicyComplianceActivity extends Activity {

    private static final String TAG = Constants.TAG_PREFFIX + "PCA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent == null ? null : intent.getAction();
        BootAudit.i(TAG, "action:" + action);

        if (DevicePolicyManager.ACTION_GET_PROVISIONING_MODE.equals(action)) {
            enroll(intent);
            Intent result = new Intent();
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, mode(intent));
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * The payload is under "activation", or (KME) under a key starting with "kme".
     */
    private void enroll(Intent intent) {
        PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (extras == null) {
            BootAudit.i(TAG, "no admin extras");
            return;
        }
        String input = null;
        boolean kme = false;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!(value instanceof String)) {
                continue;
            }
            if (key.toLowerCase().startsWith("kme")) {
                input = (String) value;
                kme = true;
            } else if (key.equalsIgnoreCase("activation") && !kme) {
                input = (String) value;
            }
        }
        if (input == null) {
            BootAudit.i(TAG, "no activation in admin extras");
            return;
        }
        String imei = intent.getStringExtra(DevicePolicyManager.EXTRA_PROVISIONING_IMEI);
        String serial = intent.getStringExtra(DevicePolicyManager.EXTRA_PROVISIONING_SERIAL_NUMBER);
        try {
            Android11Helper.enroll(this, input, kme, imei, serial);
        } catch (Throwable t) {
            BootAudit.e(TAG, "enroll:" + t.getMessage(), t);
        }
    }

    /**
     * Fully managed device unless the system only allows a work profile.
     */
    private static int mode(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ArrayList<Integer> allowed = intent.getIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES);
            if (allowed != null && !allowed.isEmpty()
                    && !allowed.contains(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)) {
                return DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE;
            }
        }
        return DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
    }
}
