package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.norvivel.android.mdm.safeclient.base.Configuration;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.filecommands.AppInstallationHelper;
import com.norvivel.android.mdm.safeclient.filecommands.InstallationPayload;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.AsyncOperation;
import com.norvivel.android.mdm.safeclient.thirdparty.AsyncOperationsHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.knox.KnoxHelper;
import com.norvivel.android.mdm.safeclient.ui.UserLog;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Samsung device-level (SAFE) functions: the SAFE licence state, and the device policies the rest
 * of the client applies on Samsung devices. Every device function is guarded: on another device
 * (or without Knox) it only logs and returns.
 */
public class SAFE {
    private final static String TAG = Constants.TAG_PREFFIX + "SAFE";
    private final static String SAFE_CONFIGURATION = "SAFE_CONFIGURATION";
    private final static String CURRENT_KIOSK = "SAFE_CurrentKiosk";
    private final static String PREVIOUS_KIOSK = "SAFE_PreviousKiosk";

    /**
     * Persisted by name under SharedStorageUID.Names.SAFE_LicenseActivationState.
     */
    public enum LicenseActivationState {
        NotInitiated,
        UserHasToPressContinue,
        WaitForKnoxActivation,
        WaitForSafeActivation,
        KNOX_LicenseError,
        SAFE_LicenseError,
        SAFE_LicenseAccepted
    }

    private static ThreadSafeEncryptedNoSQLStorage db() {
        return ThreadSafeEncryptedNoSQLStorage.getInstance();
    }

    /**
     * Falls back to NotInitiated when nothing (or an unknown name) is stored.
     */
    public static LicenseActivationState getLicenseState() {
        try {
            return LicenseActivationState.valueOf(db().getString(
                    SharedStorageUID.Names.SAFE_LicenseActivationState.toString(),
                    LicenseActivationState.NotInitiated.toString()));
        } catch (Exception ex) {
            return LicenseActivationState.NotInitiated;
        }
    }

    public static void setLicenseState(LicenseActivationState state) {
        db().setString(SharedStorageUID.Names.SAFE_LicenseActivationState.toString(), state.toString());
    }

    /**
     * The stored SAFE configuration (key "SAFE_CONFIGURATION") read by the licence screen.
     */
    public static void setState(Configuration.ExtendedMDMState state) {
        db().setString(SAFE_CONFIGURATION, state.toString());
    }

    /**
     * Result of a SAFE (ELM) licence activation, from the licence status broadcast. Success marks
     * the licence accepted; any other status stores the error code, which the licence screen
     * shows and the next connection reports.
     */
    public static void setELMResult(Context context, String status, int errorCode) {
        if ("success".equals(status)) {
            UserLog.append(UserLog.Type.NOTICE, "SAFE Licensing: successful");
            db().setString(SharedStorageUID.Names.SAFE_ActivationError.toString(), "");
            setLicenseState(LicenseActivationState.SAFE_LicenseAccepted);
            setState(Configuration.ExtendedMDMState.SAFE4_LicenseAccepted);
            db().setString(Constants.Keys.SafeActivationSuccess.toString(), MDMWrapper.getCurrentBuildIdentifier(context));
            AsyncOperationsHelper.notifySuccess(AsyncOperation.Type.SafeLicenseActivation);
        } else {
            UserLog.append(UserLog.Type.NOTICE, "SAFE Licensing: error " + errorCode);
            db().setString(SharedStorageUID.Names.SAFE_ActivationError.toString(), "" + errorCode);
            setLicenseState(LicenseActivationState.SAFE_LicenseError);
            setState(Configuration.ExtendedMDMState.SAFE4_LicenseError);
            AsyncOperationsHelper.notifyError(AsyncOperation.Type.SafeLicenseActivation, errorCode);
        }
        MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnExchageCallback, false);
    }

    /**
     * Second step after an accepted Knox licence: activates the stored SAFE licence key. Without
     * one the Knox licence is all there is, and it was accepted.
     */
    public static void activateELM(Context context) {
        String key = db().getString(SharedStorageUID.Names.TemporarySamsungEnterpiseLicense.toString(), null);
        if (StringHelper.isEmpty(key)) {
            AppLog.i(TAG, "no SAFE key, the KNOX license is enough");
            KnoxHelper.validLicense();
            return;
        }
        try {
            SafeCompatibilityLayer.activateLicense(context, key);
        } catch (Throwable t) {
            AppLog.w(TAG, "activateELM:" + t.getMessage());
        }
    }

    /**
     * Stores the keys of a new licence request; the user then activates them on the licence
     * screen (or the automatic activation does).
     */
    public static void reactivate(MDMWrapper wrapper, String key, String knoxLicense, String knox30Key, String knox30KeyBackwards) {
        SafeCompatibilityLayer.requestEnterpriseModelLicensing(wrapper, key, knoxLicense, knox30Key, knox30KeyBackwards);
        setLicenseState(LicenseActivationState.NotInitiated);
        KNOX.setKnoxState(KNOX.KnoxStatus.WaitingForLicenseConfirmation, "");
    }

    /**
     * Runs after every connection loop: once the licence is accepted the activation item is no
     * longer pending.
     */
    public static void verify(Context context) {
        try {
            String state = db().getString(SAFE_CONFIGURATION, null);
            if (Configuration.ExtendedMDMState.SAFE4_LicenseAccepted.toString().equals(state)) {
                PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, false);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "verify:" + t.getMessage());
        }
    }

    private static ComponentName admin(Context context) {
        return MDMDeviceAdminReceiver.getComponentName(context);
    }

    private static PasswordPolicy passwordPolicy() {
        return KNOX3.enterprise().getPasswordPolicy();
    }

    public static void setPasswordExpiration(Context context, int days) {
        try {
            passwordPolicy().setPasswordExpires(admin(context), days);
        } catch (Throwable t) {
            AppLog.w(TAG, "setPasswordExpiration:" + t.getMessage());
        }
    }

    public static void setMinPasswordComplexChars(Context context, int count) {
        try {
            passwordPolicy().setMinPasswordComplexChars(admin(context), count);
        } catch (Throwable t) {
            AppLog.w(TAG, "setMinPasswordComplexChars:" + t.getMessage());
        }
    }

    /**
     * forbidden is a comma separated list.
     */
    public static void setPasswordForbidden(Context context, String forbidden) {
        try {
            ArrayList<String> strings = new ArrayList<>();
            if (!StringHelper.isEmpty(forbidden)) {
                for (String s : forbidden.split(",")) {
                    if (s.trim().length() > 0) {
                        strings.add(s.trim());
                    }
                }
            }
            passwordPolicy().setForbiddenStrings(strings);
        } catch (Throwable t) {
            AppLog.w(TAG, "setPasswordForbidden:" + t.getMessage());
        }
    }

    public static void setRequiredPasswordPattern(Context context, String pattern) {
        try {
            passwordPolicy().setRequiredPasswordPattern(pattern);
        } catch (Throwable t) {
            AppLog.w(TAG, "setRequiredPasswordPattern:" + t.getMessage());
        }
    }

    /**
     * Seconds the screen may stay unlocked after it went off.
     */
    public static void setPasswordLockDelay(int seconds, Context context) {
        try {
            passwordPolicy().setPasswordLockDelay(seconds);
        } catch (Throwable t) {
            AppLog.w(TAG, "setPasswordLockDelay:" + t.getMessage());
        }
    }

    /**
     * Clears the Knox password rules of the device (and its base password policy).
     */
    public static void removePasswordPolicies(Context context) {
        try {
            PasswordPolicy policy = passwordPolicy();
            ComponentName admin = admin(context);
            policy.setPasswordExpires(admin, 0);
            policy.setPasswordHistory(admin, 0);
            policy.setMinPasswordComplexChars(admin, 0);
            policy.setMaximumFailedPasswordsForDeviceDisable(0);
            policy.setForbiddenStrings(new ArrayList<String>());
            policy.setRequiredPasswordPattern(null);
            KnoxCompatibilityLayer.resetAutolockPolicies(context);
        } catch (Throwable t) {
            AppLog.w(TAG, "removePasswordPolicies:" + t.getMessage());
        }
    }

    public static void reboot(Context context) {
        try {
            passwordPolicy().reboot("MDM request");
        } catch (Throwable t) {
            AppLog.w(TAG, "reboot:" + t.getMessage());
        }
    }

    /**
     * Lifts a Knox block on Wi-Fi. Knox does not switch Wi-Fi on itself, so the answer is false
     * and the caller switches it on.
     */
    public static boolean enableWifi(Context context) {
        try {
            RestrictionPolicy policy = KNOX3.enterprise().getRestrictionPolicy();
            if (!policy.isWiFiEnabled(false)) {
                policy.allowWiFi(true);
            }
            KNOX3.enterprise().getWifiPolicy().setWifiStateChangeAllowed(true);
        } catch (Throwable t) {
            AppLog.w(TAG, "enableWifi:" + t.getMessage());
        }
        return false;
    }

    /**
     * The serial number, null when the device does not tell it.
     */
    public static String getSerialNumber(Context context) {
        try {
            if (!KNOX.isSamsungDevice()) {
                return null;
            }
            String serial = Build.getSerial();
            return Build.UNKNOWN.equals(serial) ? null : serial;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Silent installation through Knox; false when it is not possible.
     */
    public static boolean installApplication(Context context, String apkPath, boolean installOnSDCard) {
        try {
            return KNOX3.enterprise().getApplicationPolicy().installApplication(apkPath, installOnSDCard);
        } catch (Throwable t) {
            AppLog.w(TAG, "installApplication:" + t.getMessage());
            return false;
        }
    }

    /**
     * Installs through Knox when asked to and possible, else (or when Knox fails) through the
     * package installer.
     */
    public static void installWithFallback(boolean useKnox, MDMWrapper wrapper, InstallationPayload payload) {
        if (useKnox && installApplication(wrapper.getAppContext(), payload.getSource(), false)) {
            AppLog.i(TAG, "installed with KNOX: " + payload.getSource());
            return;
        }
        AppInstallationHelper.installAppUsingAFW(wrapper.getAppContext(), payload.getSource());
    }

    /**
     * Restrictions that would lock the user out of the device once the client is gone.
     */
    public static void removeDangerousRestrictions() {
        try {
            RestrictionPolicy policy = KNOX3.enterprise().getRestrictionPolicy();
            policy.allowFactoryReset(true);
            policy.allowSettingsChanges(true);
            policy.allowStatusBarExpansion(true);
            policy.setHomeKeyState(true);
            policy.allowPowerOff(true);
            policy.allowWiFi(true);
            policy.setCellularData(true);
            KNOX3.getKiosk().disableKioskMode();
        } catch (Throwable t) {
            AppLog.w(TAG, "removeDangerousRestrictions:" + t.getMessage());
        }
    }

    /**
     * Lets the client be replaced: the admin becomes removable and APKs from outside the store may
     * be installed.
     */
    public static void executeBeforeAutoUpdate(Context context) {
        try {
            KnoxCompatibilityLayer.setAdminRemovable(KNOX3.enterprise(), true, null);
            KNOX3.enterprise().getRestrictionPolicy().setAllowNonMarketApps(true);
        } catch (Throwable t) {
            AppLog.w(TAG, "executeBeforeAutoUpdate:" + t.getMessage());
        }
    }

    /**
     * Remembers the kiosk package now enabled; the one before it becomes the previous kiosk.
     */
    public static void storeCurrentKiosk(Context context, String kioskPackage) {
        String current = db().getString(CURRENT_KIOSK, null);
        if (current != null && !current.equals(kioskPackage)) {
            db().setString(PREVIOUS_KIOSK, current);
        }
        db().setString(CURRENT_KIOSK, kioskPackage);
    }

    /**
     * After the current kiosk was disabled: enables the previous kiosk again when there was one.
     */
    public static void restorePreviousKiosk(Context context) {
        String previous = db().getString(PREVIOUS_KIOSK, null);
        db().remove(CURRENT_KIOSK);
        db().remove(PREVIOUS_KIOSK);
        if (StringHelper.isEmpty(previous)) {
            return;
        }
        try {
            if (KNOX3.enterprise().getApplicationPolicy().getApplicationName(previous) != null) {
                KNOX3.getKiosk().enableKioskMode(previous);
                db().setString(CURRENT_KIOSK, previous);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "restorePreviousKiosk:" + t.getMessage());
        }
    }

    /**
     * The optional kiosk settings of the request (hideNavigationBar, hideStatusBar,
     * allowMultiWindowMode), each applied only when given; the results go into results.
     */
    public static void setExtraKioskParameters(JSONObject results, JSONObject params, Context context, String kioskPackage) {
        try {
            KioskMode kiosk = KNOX3.getKiosk();
            if (params.has("hideNavigationBar")) {
                results.put("hideNavigationBar", SafeCompatibilityLayer.hideNavigationBar(kiosk, params.getBoolean("hideNavigationBar")));
            }
            if (params.has("hideStatusBar")) {
                results.put("hideStatusBar", SafeCompatibilityLayer.hideStatusBar(kiosk, params.getBoolean("hideStatusBar")));
            }
            if (params.has("allowMultiWindowMode")) {
                SafeCompatibilityLayer.allowMultiWindowMode(kiosk, params.getBoolean("allowMultiWindowMode"));
                results.put("allowMultiWindowMode", true);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "setExtraKioskParameters:" + t.getMessage());
        }
    }

    public static JSONObject toJSON(Account account) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", account.id);
        json.put("emailAddress", account.emailAddress);
        json.put("userName", account.userName);
        json.put("serverAddress", account.serverAddress);
        json.put("protocol", account.protocol);
        return json;
    }
}
