/*
 * Launches Samsung Knox Mobile Enrollment setup from the "activation" and "secret" intent extras.
 * When the activation extra is a JSON object, it is replaced by that object's "legacyActivation"
 * string. One second after each resume, KME_Setup.run receives both values, and any exception is
 * only printed.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.os.Bundle;
import android.os.Handler;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KME_Setup;

import org.json.JSONObject;

public class ActivateUMC extends BaseActivity {

    private static final String TAG = Constants.TAG_PREFFIX + "AUMC";
    public static final String KNOX3_INTENT = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    private String activation;
    private String secret;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.i(TAG, "onCreate");
        setContentView(R.layout.activate_umc);
        activation = getIntent().getStringExtra("activation");
        secret = getIntent().getStringExtra("secret");
        Bundle bxtras = getIntent().getExtras();
        if(bxtras!=null) {
            // Logs each extra's name and value class, not its value.
            for(String x : bxtras.keySet()) {
                Object o = bxtras.get(x);
                AppLog.i(TAG, String.format("%s (%s)", x, o.getClass().getName()));
            }
        }
        // Only a string starting with "{" is parsed, so '{"legacyActivation":"X"}' becomes "X"; if
        // parsing fails or the field is missing, the raw string is kept.
        if(activation!=null && activation.startsWith("{")) {
            //{"legacyActivation": "..." }
            try {
                JSONObject jsonObject = new JSONObject(activation);
                activation = jsonObject.getString("legacyActivation");
            } catch (Throwable e) {
                AppLog.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, always after a one second delay.
        new Handler().postDelayed(() -> {
            try {
                KME_Setup.run(ActivateUMC.this, activation, secret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1000);
    }

}
