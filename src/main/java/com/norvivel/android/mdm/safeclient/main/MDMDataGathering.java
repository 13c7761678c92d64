package com.norvivel.android.mdm.safeclient.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.norvivel.android.mdm.safeclient.BuildConfig;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.ParameterChangeDetector;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.daemon.PushNotificationHelper;
import com.norvivel.android.mdm.safeclient.daemon.FileCommandHelper;
import com.norvivel.android.mdm.safeclient.exceptions.DeviceException;
import com.norvivel.android.mdm.safeclient.filecommands.FileCommand;
import com.norvivel.android.mdm.safeclient.helpers.AppHistoryHelper;
import com.norvivel.android.mdm.safeclient.helpers.DevicePolicyManagerHelper;
import com.norvivel.android.mdm.safeclient.helpers.FRP;
import com.norvivel.android.mdm.safeclient.helpers.LanguageHelper;
import com.norvivel.android.mdm.safeclient.helpers.UserManagerHelper;
import com.norvivel.android.mdm.safeclient.helpers.WifiConfigurationsHelper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdmin;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.AsyncOperationsHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.ConnectionChangePolicy;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KnoxCompatibilityLayer;
import com.norvivel.android.mdm.safeclient.ui.AntiDozeHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the engine.php form: identity (imei, pwd, session key), the device report from
 * MDMDeviceInfo, the parameter helpers of the other classes, the results of finished async jobs
 * (fconf) and a JSON device report (device_configurations). Values named in
 * ParameterChangeDetector are only sent when they changed since the last good response.
 */
public class MDMDataGathering {
    private static final String TAG = Constants.TAG_PREFFIX + "MDG";

    private HTTPURLParameter parameter;
    private DataGatheringInjector trace;
    private long appInventoryCalculation = 0;
    private final List<JSONCursor> reportedCommands = new ArrayList<>();

    public HTTPURLParameter gatherData(String url, String pwd, MDMWrapper wrapper, JSONCursor serverSettings,
                                       MDMServerConnection connection) throws DeviceException, IOException, JSONException {
        Context context = wrapper.getAppContext();
        MDMDeviceInfo deviceInfo = new MDMDeviceInfo(context);
        parameter = new HTTPURLParameter(url);
        trace = new DataGatheringInjector();
        ParameterChangeDetector.prepare();
        reportedCommands.clear();

        // identity
        add("imei", deviceInfo.getIMEI());
        parameter.addParameter("pwd", pwd);
        add("session_key", wrapper.getSessionKey());
        add("client_version", BuildConfig.VERSION_NAME);
        add("client_build", String.valueOf(BuildConfig.VERSION_CODE));
        if (connection != null && connection.isManualBackup()) {
            add("manual_backup", "1");
        }

        // device report
        add("manufacturer", () -> deviceInfo.getManufacturer());
        add("model", () -> deviceInfo.getModelName());
        add("os", () -> deviceInfo.getOSVersionDetails());
        add("os_version", () -> deviceInfo.getRefinedOSVersion());
        add("android_id", () -> deviceInfo.getAndroidId());
        add("imsi", () -> deviceInfo.getIMSI());
        add("phone", () -> deviceInfo.getPhoneNumer());
        add("mcc", () -> deviceInfo.getMobileCountryCode());
        add("mnc", () -> deviceInfo.getMobileNetworkCode());
        add("operator", () -> deviceInfo.getOperatorInfo());
        add("cell", () -> deviceInfo.getCellInfo());
        add("roaming", () -> deviceInfo.getIsRoaming() ? "1" : "0");
        add("mac", () -> deviceInfo.getWiFiMacAddress());
        add("uptime", () -> String.valueOf(deviceInfo.getUptime()));
        add("user_agent", () -> deviceInfo.getUserAgent());
        add("ram_free", () -> String.valueOf(deviceInfo.getFreeRAM()));
        add("flash_free", () -> String.valueOf(deviceInfo.getFlashFreeRAM()));
        add("drive_free", () -> String.valueOf(deviceInfo.getDriveFreeRAM()));
        add("language", () -> LanguageHelper.getLanguageLCID(context));
        add("mdm_status", () -> MDM.STATUS());
        add("antidoze", () -> AntiDozeHelper.getConnectionParameter(context));
        add("push_service", () -> PushNotificationHelper.getDebug());
        add("connection_change", () -> ConnectionChangePolicy.buildStatus());
        String token = wrapper.getDB().getString(Constants.Keys.FCM_Token.toString(), null);
        if (token != null) {
            add("push_settings", "fcm|success|" + token);
        }
        try {
            addApplicationList(context, wrapper);
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
        }

        // parameters of the other classes
        KMEHelper.addParameters(parameter, wrapper);
        SlotHelper.addParameters(parameter);
        PowerMagementHelper.addParameters(parameter, wrapper);
        try {
            PasswordPolicyHelper.addParameters(new MDMDeviceAdmin(context), wrapper, parameter);
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
        }
        ResetPasswordTokenPolicyHelper.report(parameter);
        ExtendedMDMHelper.getVersion(parameter, context);
        AFWHelper.addCompatibility(parameter, context);
        KnoxCompatibilityLayer.gatherParameters(parameter, context);
        IntegrationsHelper.add(parameter);
        if (Features.SEND_APP_HASH) {
            add("app_hash", DataGatheringHelper.calculateAppHash(context.getPackageName(), context, deviceInfo.getIMEI()));
        }

        // results of async jobs finished since the last connection, and for servers before 6.08
        // the results of the file commands run since (newer servers get them at push_report.php)
        StringBuffer fconf = new StringBuffer();
        AsyncOperationsHelper.addAsyncFinishedPolicies(fconf);
        if (!FileCommandHelper.useNewApproach()) {
            addFileCommandResults(wrapper, fconf);
        }
        if (fconf.length() > 0) {
            add("fconf", fconf.toString());
        }

        add("device_configurations", () -> buildDeviceConfigurations(context).toString());

        AppLog.i(TAG, "Gathered:\n" + trace);
        return parameter;
    }

    /**
     * "id=code=;" for every processed command row; the rows are deleted once the server took them,
     * except the ones still running (411101), as FileCommandHelper.send does.
     */
    private void addFileCommandResults(MDMWrapper wrapper, StringBuffer fconf) {
        List<JSONCursor> rows = wrapper.getDB().findWithStatus(Constants.FILE_COMMANDS_TABLE_NAME, FileCommand.COMMAND_STATUS_PROCESSED);
        if (rows == null) {
            return;
        }
        for (JSONCursor row : rows) {
            long id = row.optInt("command_id");
            if (id <= 0) {
                continue;
            }
            int code = row.optInt("return_code");
            if (code != 411101) {
                reportedCommands.add(row);
            }
            fconf.append(id).append('=').append(code).append('=').append(';');
        }
    }

    /**
     * Runs after a successful response: the inventory and the command results that were sent are
     * now the server's.
     */
    public void postCleanup(MDMWrapper wrapper) {
        for (JSONCursor row : reportedCommands) {
            wrapper.getDB().delete(Constants.FILE_COMMANDS_TABLE_NAME, (int) row._id);
        }
        reportedCommands.clear();
        if (appInventoryCalculation > 0) {
            wrapper.getDB().putLong(Constants.Keys.AppInventorySentSuccess.toString(), appInventoryCalculation);
        }
        parameter = null;
        trace = null;
    }

    private interface Value {
        String get() throws Exception;
    }

    /**
     * A value that cannot be read on this device is left out, and the rest are still sent.
     */
    private void add(String name, Value value) throws IOException {
        String v;
        try {
            v = value.get();
        } catch (Throwable e) {
            AppLog.w(TAG, name + ": " + e.getMessage());
            return;
        }
        add(name, v);
    }

    private void add(String name, String value) throws IOException {
        if (value == null) {
            return;
        }
        if (ParameterChangeDetector.onlySendIfChanged(name) && !ParameterChangeDetector.hasChanged(name, value)) {
            return;
        }
        parameter.addParameter(name, value);
        trace.addField(name, value, null);
    }

    /**
     * applist2: "package:versionCode:versionName;" for every installed package. It is rebuilt only
     * when a package changed since the inventory the server last took, and sent only if it
     * differs from it.
     */
    private void addApplicationList(Context context, MDMWrapper wrapper) throws IOException {
        long changed = wrapper.getDB().getLong(Constants.Keys.AppInventoryChange.toString(), 0);
        long sent = wrapper.getDB().getLong(Constants.Keys.AppInventorySentSuccess.toString(), 0);
        if (sent > 0 && changed <= sent) {
            return;
        }
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        StringBuilder list = new StringBuilder();
        for (PackageInfo p : packages) {
            list.append(p.packageName).append(':').append(p.getLongVersionCode()).append(':')
                    .append(p.versionName == null ? "" : p.versionName).append(';');
        }
        appInventoryCalculation = System.currentTimeMillis();
        wrapper.getDB().putLong(Constants.Keys.AppInventoryCalculation.toString(), appInventoryCalculation);
        add("applist2", list.toString());
    }

    private JSONObject buildDeviceConfigurations(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("securityPatch", android.os.Build.VERSION.SECURITY_PATCH);
        info.put("sdk", android.os.Build.VERSION.SDK_INT);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, MDMDeviceAdminReceiver.class);
        DevicePolicyManagerHelper.add(info, dpm, admin);
        try {
            UserManagerHelper.add(info, dpm, admin);
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
        }
        try {
            WifiConfigurationsHelper.add(info, dpm, admin);
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
        }
        FRP.add(info, dpm, admin);
        AppHistoryHelper.add(info);
        return info;
    }
}
