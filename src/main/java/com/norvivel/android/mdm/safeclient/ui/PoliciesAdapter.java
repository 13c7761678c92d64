package com.norvivel.android.mdm.safeclient.ui;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.core.providers.HuaweiDoze;
import com.norvivel.android.mdm.safeclient.helpers.Android10Helper;
import com.norvivel.android.mdm.safeclient.filecommands.LegacyBackupHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pending policy actions of PoliciesActivity. A click starts what the item asks the user to
 * do; the list refreshes when the user comes back.
 */
public class PoliciesAdapter extends BaseAdapter {

    private static final String TAG = Constants.TAG_PREFFIX + "PLAD";

    private final PoliciesActivity activity;
    ArrayList<JSONObject> list = new ArrayList<>();
    private String shown = "";

    public PoliciesAdapter(PoliciesActivity activity) {
        this.activity = activity;
    }

    /**
     * Items of the Notifications/PolicyUserCommandsList collections carry "type", those of
     * ApplicationVerifier "policyType". Unknown names give UNKNOWN.
     */
    public static Constants.PolicyType getPolicy(JSONObject item) {
        String type = item.optString("type", item.optString("policyType", ""));
        try {
            return Constants.PolicyType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return Constants.PolicyType.UNKNOWN;
        }
    }

    /**
     * The rows are replaced when forced or when the items differ from the ones shown.
     */
    public void setItems(JSONArray items, boolean forceRefresh) {
        String text = items == null ? "" : items.toString();
        if (!forceRefresh && text.equals(shown)) {
            return;
        }
        shown = text;
        ArrayList<JSONObject> newList = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    newList.add(item);
                }
            }
        }
        list = newList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        row.setPadding(16, 24, 16, 24);
        row.setText(label(list.get(position)));
        return row;
    }

    /**
     * The item's own text when the server gave one, else the text of its type.
     */
    String label(JSONObject item) {
        for (String field : new String[]{"title", "buttonText", "appName", "message"}) {
            String text = item.optString(field, "");
            if (text.length() > 0) {
                return text;
            }
        }
        int text;
        switch (getPolicy(item)) {
            case LocationPermissions:
            case LocationPermissionsAccepted:
            case LocationPermissionsStatementOnly:
                text = R.string.policy_location;
                break;
            case ReadPhoneStatePermission:
            case WriteExternalStoragePermission:
            case ReceiveSMSPermission:
            case ReadSMSPermission:
            case AskPermissionsAndThenRestore:
                text = R.string.policy_permissions;
                break;
            case WriteSettings:
                text = R.string.policy_write_settings;
                break;
            case RemoveBatteryOptimization:
            case BatteryOptimization:
            case RequestHuaweiProtectedApp:
                text = R.string.policy_battery;
                break;
            case DEFINE_NEW_PASSWORD:
            case DEFINE_NEW_PASSWORD_PARENT:
                text = R.string.policy_new_password;
                break;
            case START_DEVICE_ENCRYPTION:
                text = R.string.policy_encryption;
                break;
            case InstallAplication:
            case InstallAplicationByUser:
            case InstallDownloadedApp:
            case DownloadApp:
            case DownloadAppInProgress:
            case MISSING_MANDATORY_APP:
                text = R.string.policy_install_app;
                break;
            case CanRequestPackageInstalls:
                text = R.string.policy_unknown_sources;
                break;
            case AdminGranted:
                text = R.string.policy_admin;
                break;
            case OWNERSHIP_IDENTIFY_MSISDN:
                text = R.string.policy_phone_number;
                break;
            case ActivateSafe:
                text = R.string.policy_knox;
                break;
            default:
                return getPolicy(item) + " - " + activity.getString(R.string.policy_item_pending);
        }
        return activity.getString(text);
    }

    public void clickOnItem(int position) {
        JSONObject item = list.get(position);
        Constants.PolicyType type = getPolicy(item);
        AppLog.i(TAG, "click:" + type);
        try {
            switch (type) {
                case ActivateSafe:
                    KnoxLicense.activate(activity);
                    break;
                case LocationPermissions:
                case LocationPermissionsStatementOnly:
                    LocationPermissionHelper.request(activity);
                    break;
                case LocationPermissionsAccepted:
                    LocationPolicyManager.UI_onAcceptPolicy(activity);
                    break;
                case OpenIntent:
                    OpenIntentHelper.run(activity, item);
                    break;
                case WriteSettings:
                    PolicyHelper.requestWriteSettings(activity, PoliciesActivity.REQUEST_CODE_WRITE_SETTINGS);
                    break;
                case RemoveBatteryOptimization:
                case BatteryOptimization:
                    AntiDozeHelper.requestFromTheBackground(activity);
                    break;
                case RequestHuaweiProtectedApp:
                    HuaweiDoze.askUser(activity);
                    break;
                case ReadPhoneStatePermission:
                case WriteExternalStoragePermission:
                case ReceiveSMSPermission:
                case ReadSMSPermission:
                    activity.requestPermissions(new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECEIVE_SMS,
                            Manifest.permission.READ_SMS}, PoliciesActivity.CHECK_BASIC_PERMISSIONS);
                    break;
                case AskPermissionsAndThenRestore:
                    activity.requestPermissions(new String[]{
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR}, PoliciesActivity.CHECK_CALENDAR_PERMISSIONS);
                    break;
                case CanRequestPackageInstalls:
                    activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())), 13241);
                    break;
                case InstallAplication:
                case MISSING_MANDATORY_APP: {
                    String packageName = item.optString("packageName");
                    activity.setLastPackageName(packageName);
                    activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)), 101);
                    break;
                }
                case InstallAplicationByUser:
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.optString("source"))));
                    break;
                case DownloadApp:
                    PeriodicScheduler.kickAppDownload(item.optString("key"));
                    break;
                case InstallDownloadedApp:
                    installDownloaded(item);
                    break;
                case OpenApp: {
                    Intent launch = activity.getPackageManager().getLaunchIntentForPackage(item.optString("packageName"));
                    if (launch != null) {
                        activity.startActivity(launch);
                    }
                    break;
                }
                case DEFINE_NEW_PASSWORD:
                    activity.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
                    break;
                case DEFINE_NEW_PASSWORD_PARENT:
                    activity.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD));
                    break;
                case START_DEVICE_ENCRYPTION:
                    activity.startActivity(new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION));
                    break;
                case AdminGranted: {
                    Intent admin = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    admin.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MDMDeviceAdminReceiver.getComponentName(activity));
                    activity.startActivity(admin);
                    break;
                }
                case Restore: {
                    LegacyBackupHelper.restore(item);
                    String list = Constants.Collections.PolicyUserCommandsList.toString();
                    NoSQLObject entry = MDMWrapper.getInstance().getDB().get(list, item.optString("key"));
                    if (entry != null) {
                        MDMWrapper.getInstance().getDB().removeById(list, entry.getId());
                    }
                    activity.UI_updateItems();
                    break;
                }
                case OWNERSHIP_IDENTIFY_MSISDN:
                    PhoneNumberConfirmationActivity.notificationId = item.optLong("_id");
                    activity.startActivity(new Intent(activity, PhoneNumberConfirmationActivity.class));
                    break;
                default:
                    AppLog.w(TAG, "nothing to do for " + type);
                    break;
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "click failed:" + t.getMessage(), t);
        }
    }

    /**
     * Installs the app the download worker fetched and marks the entry processed, which the
     * worker waits for.
     */
    private void installDownloaded(JSONObject item) {
        new Thread(() -> {
            try (InputStream in = new FileInputStream(item.optString("downloadFile"))) {
                Android10Helper.installPackage(activity, in, item.optString("packageName"));
                NoSQLObject entry = MDMWrapper.getInstance().getDB().get(
                        Constants.Collections.PolicyUserCommandsList.toString(), item.optString("key"));
                if (entry != null) {
                    entry.putJson("processed", true);
                    entry.save();
                }
            } catch (Throwable t) {
                AppLog.w(TAG, "install failed:" + t.getMessage(), t);
            }
            activity.UI_updateItems();
        }).start();
    }
}
