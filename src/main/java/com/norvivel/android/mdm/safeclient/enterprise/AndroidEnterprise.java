package com.norvivel.android.mdm.safeclient.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Android Enterprise documents: a policy (fields named as in EnterpriseConstants) applied
 * with DevicePolicyManager, the device information, and device commands (LOCK, REBOOT,
 * RESET_PASSWORD, WIPE_DATA). Each applied field gives one PolicyResult; a field this client
 * does not know is reported as an Error.
 */
public class AndroidEnterprise {

    private static final String TAG = Constants.TAG_PREFFIX + "AEN";

    /**
     * Policy booleans that set a user restriction; true sets it.
     */
    private static final Map<String, String> RESTRICTIONS = new HashMap<>();
    /**
     * Policy booleans that allow what a user restriction forbids; true clears it.
     */
    private static final Map<String, String> ALLOWANCES = new HashMap<>();

    static {
        RESTRICTIONS.put(EnterpriseConstants.SMS_DISABLED, UserManager.DISALLOW_SMS);
        RESTRICTIONS.put(EnterpriseConstants.FACTORY_RESET_DISABLED, UserManager.DISALLOW_FACTORY_RESET);
        RESTRICTIONS.put(EnterpriseConstants.MODIFY_ACCOUNTS_DISABLED, UserManager.DISALLOW_MODIFY_ACCOUNTS);
        RESTRICTIONS.put(EnterpriseConstants.INSTALL_APPS_DISABLED, UserManager.DISALLOW_INSTALL_APPS);
        RESTRICTIONS.put(EnterpriseConstants.NETWORK_RESET_DISABLED, UserManager.DISALLOW_NETWORK_RESET);
        RESTRICTIONS.put(EnterpriseConstants.OUTGOING_BEAM_DISABLED, UserManager.DISALLOW_OUTGOING_BEAM);
        RESTRICTIONS.put(EnterpriseConstants.ADD_USER_DISABLED, UserManager.DISALLOW_ADD_USER);
        RESTRICTIONS.put(EnterpriseConstants.REMOVE_USER_DISABLED, UserManager.DISALLOW_REMOVE_USER);
        RESTRICTIONS.put(EnterpriseConstants.ADJUST_VOLUME_DISABLED, UserManager.DISALLOW_ADJUST_VOLUME);
        RESTRICTIONS.put(EnterpriseConstants.OUTGOING_CALLS_DISABLED, UserManager.DISALLOW_OUTGOING_CALLS);
        RESTRICTIONS.put(EnterpriseConstants.SAFE_BOOT_DISABLED, UserManager.DISALLOW_SAFE_BOOT);
        RESTRICTIONS.put(EnterpriseConstants.CREATE_WINDOWS_DISABLED, UserManager.DISALLOW_CREATE_WINDOWS);
        RESTRICTIONS.put(EnterpriseConstants.WIFI_CONFIG_DISABLED, UserManager.DISALLOW_CONFIG_WIFI);
        RESTRICTIONS.put(EnterpriseConstants.BLUETOOTH_CONFIG_DISABLED, UserManager.DISALLOW_CONFIG_BLUETOOTH);
        RESTRICTIONS.put(EnterpriseConstants.MOBILE_NETWORKS_CONFIG_DISABLED, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
        RESTRICTIONS.put(EnterpriseConstants.TETHERING_CONFIG_DISABLED, UserManager.DISALLOW_CONFIG_TETHERING);
        RESTRICTIONS.put(EnterpriseConstants.VPN_CONFIG_DISABLED, UserManager.DISALLOW_CONFIG_VPN);
        RESTRICTIONS.put(EnterpriseConstants.CELL_BROADCASTS_CONFIG_DISABLED, UserManager.DISALLOW_CONFIG_CELL_BROADCASTS);
        RESTRICTIONS.put(EnterpriseConstants.BLUETOOTH_DISABLED, UserManager.DISALLOW_BLUETOOTH);
        RESTRICTIONS.put(EnterpriseConstants.FUN_DISABLED, UserManager.DISALLOW_FUN);
        RESTRICTIONS.put(EnterpriseConstants.SHARE_LOCATION_DISABLED, UserManager.DISALLOW_SHARE_LOCATION);
        RESTRICTIONS.put(EnterpriseConstants.CREDENTIALS_CONFIG_DISABLED, UserManager.DISALLOW_CONFIG_CREDENTIALS);
        RESTRICTIONS.put(EnterpriseConstants.SET_WALLPAPER_DISABLED, UserManager.DISALLOW_SET_WALLPAPER);
        RESTRICTIONS.put(EnterpriseConstants.UNINSTALL_APPS_DISABLED, UserManager.DISALLOW_UNINSTALL_APPS);
        RESTRICTIONS.put(EnterpriseConstants.DATA_ROAMING_DISABLED, UserManager.DISALLOW_DATA_ROAMING);
        RESTRICTIONS.put(EnterpriseConstants.USB_FILE_TRANSFER_DISABLED, UserManager.DISALLOW_USB_FILE_TRANSFER);
        RESTRICTIONS.put(EnterpriseConstants.SET_USER_ICON_DISABLED, UserManager.DISALLOW_SET_USER_ICON);
        RESTRICTIONS.put(EnterpriseConstants.UNMUTE_MICROPHONE_DISABLED, UserManager.DISALLOW_UNMUTE_MICROPHONE);
        RESTRICTIONS.put(EnterpriseConstants.MOUNT_PHYSICAL_MEDIA_DISABLED, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
        ALLOWANCES.put(EnterpriseConstants.INSTALL_UNKNOWN_SOURCES_ALLOWED, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
        ALLOWANCES.put(EnterpriseConstants.DEBUGGING_FEATURES_ALLOWED, UserManager.DISALLOW_DEBUGGING_FEATURES);
    }

    private static DevicePolicyManager manager() {
        return (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private static ComponentName admin() {
        return MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
    }

    public static JSONObject applyPolicy(JSONObject policy) throws JSONException {
        DevicePolicyManager dpm = manager();
        ComponentName admin = admin();
        List<PolicyResult> results = new ArrayList<>();
        Iterator<String> keys = policy.keys();
        while (keys.hasNext()) {
            String field = keys.next();
            try {
                if (applyField(dpm, admin, policy, field)) {
                    results.add(new PolicyResult(field, PolicyResult.Type.Success));
                } else {
                    results.add(new PolicyResult(field, PolicyResult.Type.Error));
                }
            } catch (Throwable t) {
                AppLog.w(TAG, field + ": " + t.getMessage());
                results.add(new PolicyResult(field, PolicyResult.Type.Error, t));
            }
        }
        return buildResult(results);
    }

    private static JSONObject buildResult(List<PolicyResult> results) throws JSONException {
        JSONArray list = new JSONArray();
        boolean failed = false;
        for (PolicyResult one : results) {
            JSONObject o = one.toJSON();
            failed |= !PolicyResult.Type.Success.toString().equals(String.valueOf(o.opt("type")));
            list.put(o);
        }
        JSONObject result = new JSONObject();
        result.put("status", failed ? "error" : "success");
        result.put("results", list);
        return result;
    }

    /**
     * False for a field this client does not apply.
     */
    private static boolean applyField(DevicePolicyManager dpm, ComponentName admin, JSONObject policy, String field)
            throws JSONException {
        if (RESTRICTIONS.containsKey(field)) {
            setRestriction(dpm, admin, RESTRICTIONS.get(field), policy.getBoolean(field));
            return true;
        }
        if (ALLOWANCES.containsKey(field)) {
            setRestriction(dpm, admin, ALLOWANCES.get(field), !policy.getBoolean(field));
            return true;
        }
        switch (field) {
            case EnterpriseConstants.CAMERA_DISABLE:
                dpm.setCameraDisabled(admin, policy.getBoolean(field));
                return true;
            case EnterpriseConstants.SCREEN_CAPTURE_DISABLE:
                dpm.setScreenCaptureDisabled(admin, policy.getBoolean(field));
                return true;
            case EnterpriseConstants.KEYGUARD_DISABLED:
                return dpm.setKeyguardDisabled(admin, policy.getBoolean(field));
            case EnterpriseConstants.STATUS_BAR_DISABLED:
                return dpm.setStatusBarDisabled(admin, policy.getBoolean(field));
            case EnterpriseConstants.BLUETOOTH_CONTACT_SHARING_DISABLED:
                dpm.setBluetoothContactSharingDisabled(admin, policy.getBoolean(field));
                return true;
            case EnterpriseConstants.MAXIMUM_TIME_TO_LOCK:
                dpm.setMaximumTimeToLock(admin, policy.getLong(field));
                return true;
            case EnterpriseConstants.SHORT_SUPPORT_MESSAGE:
                dpm.setShortSupportMessage(admin, message(policy, field));
                return true;
            case EnterpriseConstants.LONG_SUPPORT_MESSAGE:
                dpm.setLongSupportMessage(admin, message(policy, field));
                return true;
            case EnterpriseConstants.DEVICE_OWNER_LOCK_SCREEN_INFO:
                dpm.setDeviceOwnerLockScreenInfo(admin, message(policy, field));
                return true;
            case EnterpriseConstants.DEFAULT_PERMISSION_POLICY:
                dpm.setPermissionPolicy(admin, permissionPolicy(policy.getString(field)));
                return true;
            case EnterpriseConstants.KEYGUARD_DISABLED_FEATURES:
                dpm.setKeyguardDisabledFeatures(admin, keyguardFeatures(policy.getJSONArray(field)));
                return true;
            case EnterpriseConstants.PERMITTED_INPUT_METHODS:
                return dpm.setPermittedInputMethods(admin,
                        strings(policy.getJSONObject(field).optJSONArray("packageNames")));
            case EnterpriseConstants.ALWAYS_ON_VPN_PACKAGE: {
                JSONObject vpn = policy.getJSONObject(field);
                try {
                    dpm.setAlwaysOnVpnPackage(admin, vpn.optString("packageName", null),
                            vpn.optBoolean("lockdownEnabled"));
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    throw new JSONException("unknown package " + vpn.optString("packageName"));
                }
                return true;
            }
            case EnterpriseConstants.APPLICATIONS:
                applyApplications(dpm, admin, policy.getJSONArray(field));
                return true;
        }
        return false;
    }

    private static void setRestriction(DevicePolicyManager dpm, ComponentName admin, String restriction, boolean set) {
        if (set) {
            dpm.addUserRestriction(admin, restriction);
        } else {
            dpm.clearUserRestriction(admin, restriction);
        }
    }

    /**
     * A plain text, or an object with "defaultMessage".
     */
    private static String message(JSONObject policy, String field) {
        JSONObject o = policy.optJSONObject(field);
        if (o != null) {
            return o.optString("defaultMessage", null);
        }
        return policy.optString(field, null);
    }

    private static int permissionPolicy(String value) {
        if (EnterpriseConstants.GRANT.equalsIgnoreCase(value)) {
            return DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT;
        }
        if (EnterpriseConstants.DENY.equalsIgnoreCase(value)) {
            return DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY;
        }
        return DevicePolicyManager.PERMISSION_POLICY_PROMPT;
    }

    private static int permissionGrant(String value) {
        if (EnterpriseConstants.GRANT.equalsIgnoreCase(value)) {
            return DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
        }
        if (EnterpriseConstants.DENY.equalsIgnoreCase(value)) {
            return DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;
        }
        return DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
    }

    private static int keyguardFeatures(JSONArray features) {
        int flags = DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE;
        for (int i = 0; i < features.length(); i++) {
            switch (features.optString(i)) {
                case EnterpriseConstants.CAMERA:
                    flags |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA;
                    break;
                case EnterpriseConstants.NOTIFICATIONS:
                    flags |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;
                    break;
                case EnterpriseConstants.UNREDACTED_NOTIFICATIONS:
                    flags |= DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;
                    break;
                case EnterpriseConstants.TRUST_AGENTS:
                    flags |= DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
                    break;
                case EnterpriseConstants.DISABLE_FINGERPRINT:
                    flags |= DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
                    break;
                case EnterpriseConstants.DISABLE_REMOTE_INPUT:
                    flags |= DevicePolicyManager.KEYGUARD_DISABLE_REMOTE_INPUT;
                    break;
                case EnterpriseConstants.ALL_FEATURES:
                    flags |= DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL;
                    break;
            }
        }
        return flags;
    }

    private static List<String> strings(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Per app: "hidden", "uninstallBlocked", "defaultPermissionPolicy" and "permissionGrants"
     * ([{permission, policy}]), "delegatedScopes".
     */
    private static void applyApplications(DevicePolicyManager dpm, ComponentName admin, JSONArray apps) {
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            if (app == null) {
                continue;
            }
            String packageName = app.optString("packageName");
            if (app.has(EnterpriseConstants.APPLICATION_HIDDEN)) {
                dpm.setApplicationHidden(admin, packageName, app.optBoolean(EnterpriseConstants.APPLICATION_HIDDEN));
            }
            if (app.has(EnterpriseConstants.UNINSTALL_BLOCKED)) {
                dpm.setUninstallBlocked(admin, packageName, app.optBoolean(EnterpriseConstants.UNINSTALL_BLOCKED));
            }
            JSONArray grants = app.optJSONArray(EnterpriseConstants.PERMISSION_GRANTS);
            if (grants != null) {
                for (int g = 0; g < grants.length(); g++) {
                    JSONObject grant = grants.optJSONObject(g);
                    if (grant != null) {
                        dpm.setPermissionGrantState(admin, packageName, grant.optString("permission"),
                                permissionGrant(grant.optString("policy")));
                    }
                }
            }
            JSONArray scopes = app.optJSONArray(EnterpriseConstants.DELEGATED_SCOPES);
            if (scopes != null) {
                dpm.setDelegatedScopes(admin, packageName, strings(scopes));
            }
        }
    }

    public static JSONObject getDeviceInfo() throws JSONException {
        DevicePolicyManager dpm = manager();
        String packageName = ApplicationContext.getContext().getPackageName();
        JSONObject info = new JSONObject();
        info.put("status", "success");
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("brand", Build.BRAND);
        info.put("sdkInt", Build.VERSION.SDK_INT);
        info.put("release", Build.VERSION.RELEASE);
        info.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        info.put("deviceOwner", dpm.isDeviceOwnerApp(packageName));
        info.put("profileOwner", dpm.isProfileOwnerApp(packageName));
        info.put("adminActive", dpm.isAdminActive(admin()));
        return info;
    }

    /**
     * Each command is {"type": LOCK | REBOOT | RESET_PASSWORD | WIPE_DATA, ...}; RESET_PASSWORD
     * takes "newPassword". One result per command.
     */
    public static JSONObject issueCommand(JSONArray commands) throws JSONException {
        DevicePolicyManager dpm = manager();
        ComponentName admin = admin();
        List<PolicyResult> results = new ArrayList<>();
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            String type = command == null ? "" : command.optString("type");
            try {
                boolean done = true;
                switch (type) {
                    case EnterpriseConstants.LOCK:
                        dpm.lockNow();
                        break;
                    case EnterpriseConstants.REBOOT:
                        dpm.reboot(admin);
                        break;
                    case EnterpriseConstants.RESET_PASSWORD:
                        done = PasswordChange.reset(dpm, command.optString("newPassword"), 0, false);
                        break;
                    case EnterpriseConstants.WIPE_DATA:
                        dpm.wipeData(0);
                        break;
                    default:
                        done = false;
                }
                results.add(new PolicyResult(type, done ? PolicyResult.Type.Success : PolicyResult.Type.Error));
            } catch (Throwable t) {
                AppLog.w(TAG, type + ": " + t.getMessage());
                results.add(new PolicyResult(type, PolicyResult.Type.Error, t));
            }
        }
        return buildResult(results);
    }
}
