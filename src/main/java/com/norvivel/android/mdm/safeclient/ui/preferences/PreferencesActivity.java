package com.norvivel.android.mdm.safeclient.ui.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMServiceClient;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.ui.ActivityDetails;
import com.norvivel.android.mdm.safeclient.ui.ActivityHelper;
import com.norvivel.android.mdm.safeclient.ui.AppToast;
import com.norvivel.android.mdm.safeclient.ui.SecurityCodeDialog;
import com.norvivel.android.mdm.safeclient.ui.UserRequestHelper;

/**
 * Settings screen: the app's version, the change of the security code and the activity log.
 */
public class PreferencesActivity extends Activity {

    private static final String TAG = Constants.TAG_PREFFIX + "PREF";
    /**
     * Stored string the service pass reads for a USER_CHANGED_SECURITY_CODE request.
     */
    static final String CHANGED_SECURITY_CODE = "changed_security_code";

    private SecurityCodeDialog securityCodeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);

        TextView version = findViewById(R.id.version);
        version.setText(getString(R.string.settings_version) + " " + getString(R.string.app_version));

        securityCodeDialog = new SecurityCodeDialog(this);
        Button changeCode = findViewById(R.id.b_change_code);
        changeCode.setOnClickListener(v -> securityCodeDialog.launch(SecurityCodeDialog.Mode.CHANGE_CODE));

        Button activityLog = findViewById(R.id.b_activity_log);
        activityLog.setOnClickListener(v -> startActivity(new Intent(this, ActivityDetails.class)));
    }

    @Override
    protected void onPause() {
        securityCodeDialog.onPause();
        super.onPause();
    }

    public boolean matchesSecurityCode(String code) {
        String current = MDMWrapper.getInstance().getSecurityCode();
        return current != null && current.equals(code);
    }

    /**
     * The new code is handed to the service pass, which stores it as the security code.
     */
    public void changeSecurityCode(String code) {
        AppLog.i(TAG, "security code change requested");
        MDMWrapper.storeString(this, CHANGED_SECURITY_CODE, code);
        UserRequestHelper.add(this, MDMServiceClient.UserRequests.CHANGE_SECURITY_CODE);
        AppToast.makeText(45, this, getString(R.string.security_code_changed));
    }

    @Override
    public void onBackPressed() {
        ActivityHelper.goToDefault(this);
        finish();
    }
}
