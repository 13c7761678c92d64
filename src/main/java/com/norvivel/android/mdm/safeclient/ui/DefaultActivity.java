package com.norvivel.android.mdm.safeclient.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMServiceClient;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.main.VisualStatus;
import com.norvivel.android.mdm.safeclient.main.VisualStatusHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen of an enrolled device: the client's visual status and the buttons of the actions
 * the user may take now. Both are refreshed every loop.
 */
public class DefaultActivity extends LoopActivity {

    public static final String TAG = Constants.TAG_PREFFIX + "DATY";

    private SecurityCodeDialog securityCodeDialog;
    private List<VirtualButton> shown = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_activity);
        addTop();
        securityCodeDialog = new SecurityCodeDialog(this);
        updateScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A client deactivated while away from this screen enrols again.
        if (ActivationLogic.hasBeenDeactivated(this)) {
            AppLog.i(TAG, "deactivated, going to enrolment");
            startActivity(new Intent(this, EnrollmentActivity.class));
            finish();
            return;
        }
        updateScreen();
        askForSecurityCode();
    }

    @Override
    protected void onPause() {
        securityCodeDialog.onPause();
        super.onPause();
    }

    @Override
    protected void onLoop() {
        updateScreen();
    }

    /**
     * Once the first connection has been made, a client still without a security code asks the
     * user for one.
     */
    private void askForSecurityCode() {
        if (securityCodeDialog.isLaunched()) {
            return;
        }
        MDMWrapper.HiddenState state = getW().loadState();
        String code = getW().getSecurityCode();
        if (state == MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION && (code == null || code.length() == 0)) {
            securityCodeDialog.launch(SecurityCodeDialog.Mode.NEW_CODE);
        }
    }

    /**
     * Called by SecurityCodeDialog with the new code, entered twice.
     */
    public void newCodeEntered(String code) {
        getW().setSecurityCode(code);
        UserRequestHelper.add(this, MDMServiceClient.UserRequests.NEW_SECURITY_CODE_ENTERED);
    }

    private void updateScreen() {
        MDMWrapper.HiddenState state = getW().loadState();

        VisualStatus status = VisualStatusHelper.getStatus();
        if (status == null && state != null) {
            status = VisualStatusHelper.convert(state);
        }
        TextView statusView = findViewById(R.id.status);
        statusView.setText(status == null ? "" : VisualStatusHelper.translate(this, status));

        List<VirtualButton> buttons = buttons(state);
        if (!same(buttons, shown)) {
            shown = buttons;
            showButtons();
        }
    }

    private List<VirtualButton> buttons(MDMWrapper.HiddenState state) {
        List<VirtualButton> list = new ArrayList<>();
        if (StateHelper.showConnectIcon(state)) {
            list.add(new VirtualButton(R.string.button_connect, 0, VirtualButton.Command.Connect));
        } else {
            list.add(new VirtualButton(R.string.button_connect, 0, VirtualButton.Command.ConnectDisabled).setDisabled(true));
        }
        if (PolicyHelper.getCount() > 0) {
            list.add(new VirtualButton(R.string.button_notifications, 0, VirtualButton.Command.Notifications));
        }
        if (sspUrl() != null) {
            list.add(new VirtualButton(R.string.button_ssp, 0, VirtualButton.Command.SSP));
        }
        if (appStorageUrl() != null) {
            list.add(new VirtualButton(R.string.button_app_storage, 0, VirtualButton.Command.AppStorage));
        }
        list.add(new VirtualButton(R.string.button_settings, 0, VirtualButton.Command.Settings));
        return list;
    }

    private static boolean same(List<VirtualButton> a, List<VirtualButton> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).getCommand() != b.get(i).getCommand()) {
                return false;
            }
        }
        return true;
    }

    private void showButtons() {
        LinearLayout container = findViewById(R.id.buttons);
        container.removeAllViews();
        for (final VirtualButton virtualButton : shown) {
            Button button = new Button(this);
            button.setText(virtualButton.getText());
            button.setEnabled(!virtualButton.getDisabled());
            button.setOnClickListener(v -> execute(virtualButton.getCommand()));
            container.addView(button);
        }
    }

    void execute(VirtualButton.Command command) {
        AppLog.i(TAG, "command:" + command);
        switch (command) {
            case Connect:
                MainActionHelper.forceConnection(this, PeriodicScheduler.Source.OnConnectRequest);
                AppToast.makeText(44, this, getString(R.string.message_forced_connection));
                break;
            case Notifications:
                startActivity(new Intent(this, PoliciesActivity.class));
                break;
            case SSP:
                String url = sspUrl();
                if (url != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        AppLog.e(TAG, e.getMessage(), e);
                    }
                }
                break;
            case Settings:
                ActivityHelper.goToPreferences(this);
                break;
            case AppStorage:
                String catalogue = appStorageUrl();
                if (catalogue != null) {
                    startActivity(new Intent(this, AppStorageMainActivity.class).putExtra("URL", catalogue));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The self-service portal lives beside the server's mobile pages: "url without /mobile"/ssp/.
     * Null while the server has not turned it on.
     */
    private String sspUrl() {
        try {
            String enabled = getW().getDB().getString(Constants.Keys.SSPEnabled.toString(), "");
            if (!("1".equals(enabled) || "true".equalsIgnoreCase(enabled))) {
                return null;
            }
            JSONCursor server = getW().getDB().find("server_url");
            if (server == null) {
                return null;
            }
            String url = server.getString("url");
            if (url.endsWith("/mobile")) {
                url = url.substring(0, url.length() - "/mobile".length());
            }
            return url + "/ssp/";
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The app catalogue of this device, "url with /mobile"/appstorage.php?imei=…, while the server
     * has app storage on (appStorageActivated in its answer); else null.
     */
    private String appStorageUrl() {
        try {
            if (!"1".equals(getW().getDB().getString(MDMWrapper.APP_STORAGE_ACTIVATED, ""))) {
                return null;
            }
            JSONCursor server = getW().getDB().find("server_url");
            if (server == null) {
                return null;
            }
            String url = server.getString("url");
            if (!url.endsWith("/mobile")) {
                url += "/mobile";
            }
            return url + "/appstorage.php?imei=" + Uri.encode(new MDMDeviceInfo(this).getIMEI());
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.i(TAG, "onActivityResult:" + requestCode + ":" + resultCode);
        if (requestCode == AFWHelper.REQUEST_PROVISION_MANAGED_PROFILE) {
            AFWHelper.onActivityResult(resultCode, getW(), this);
        }
    }
}
