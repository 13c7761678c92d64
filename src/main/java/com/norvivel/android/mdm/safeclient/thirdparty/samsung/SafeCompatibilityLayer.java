/*
 * Thin static wrappers between the app and Knox SDK objects, covering license activation, kiosk
 * bars, Wi-Fi auto-connect, biometric password rules and certificate JSON fields. Most methods
 * forward straight to the SDK call and return its result. requestEnterpriseModelLicensing instead
 * stores keys in the app database and sets the ActivateSafe policy. checkFingerprint reports
 * through its boolean whether it handled a CallPasswordPolicy request.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.Context;

import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.norvivel.android.mdm.safeclient.base.Configuration;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeCompatibilityLayer {

    /**
     * Passes the key unchanged to EnterpriseLicenseManager.activateLicense; nothing is returned to
     * the caller.
     */
    public static void activateLicense(Context context, String key) {
        EnterpriseLicenseManager object = (EnterpriseLicenseManager)EnterpriseLicenseManager.getInstance(context);
        object.activateLicense(key);
    }

    public static void requestEnterpriseModelLicensing(MDMWrapper wrapper, String samsungLicense, String knoxLicense, String knox30Key, String knox30KeyBackwards) {
        // samsungLicense is written as given, even when null, unlike knoxLicense below.
        wrapper.getDB().setString(SharedStorageUID.Names.TemporarySamsungEnterpiseLicense.toString(), samsungLicense);
        // Set on every call, before any key is checked.
        wrapper.getDB().setString("SAFE_CONFIGURATION", Configuration.ExtendedMDMState.SAFE4_WaitingUserAcceptance.toString());
        // A null knoxLicense leaves any value stored earlier in place rather than clearing it.
        if (knoxLicense != null) {
            wrapper.getDB().setString(SharedStorageUID.Names.TemporaryKnoxEnterpiseLicense.toString(), knoxLicense);
        }
        // For the two Knox 3.0 keys, a value that StringHelper.isEmpty accepts removes the stored
        // entry, so no earlier key survives. For example, passing "" for knox30Key deletes
        // TemporaryKnox30Key.
        if (StringHelper.isEmpty(knox30Key)) {
            wrapper.getDB().remove(SharedStorageUID.Names.TemporaryKnox30Key.toString());

        } else {
            wrapper.getDB().setString(SharedStorageUID.Names.TemporaryKnox30Key.toString(), knox30Key);
        }
        if (StringHelper.isEmpty(knox30KeyBackwards)) {
            wrapper.getDB().remove(SharedStorageUID.Names.TemporaryKnox30KeyBackwards.toString());

        } else {
            wrapper.getDB().setString(SharedStorageUID.Names.TemporaryKnox30KeyBackwards.toString(), knox30KeyBackwards);
        }

        // Set last, after all keys are stored.
        PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, true);
    }

    /**
     * Both kiosk bar wrappers return the SDK boolean unchanged, while allowMultiWindowMode returns
     * nothing.
     */
    public static boolean hideNavigationBar(KioskMode object, boolean b) {
        return object.hideNavigationBar(b);
    }

    public static boolean hideStatusBar(KioskMode object, boolean b) {
        return object.hideStatusBar(b);
    }

    public static void allowMultiWindowMode(KioskMode object, boolean b) {
        object.allowMultiWindowMode(b);
    }

    /**
     * Stores the object's toString form under SafeActivationParameters; a null argument or a
     * storage failure is only logged.
     */
    public static void saveActivationParameters(JSONObject newActivationParameters) {
        try {
            ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.SafeActivationParameters.toString(), newActivationParameters.toString());
        } catch (Throwable t) {
            AppLog.w(TAG, t.toString());
        }
    }

    private static final String TAG = Constants.TAG_PREFFIX + "SAFECOMP";

   //////////////////////////////////////////////////////// DEVICE SECURITY /////////////////////////////////////////////////:

    public static void certificateToJson(JSONObject data, CertificateInfo certificate, SecurityPolicy policy, boolean filterIdentity) throws JSONException {
        // Adds the enabled, keystore, private and alias fields. isIdentity, taken from
        // getHasPrivateKey, is added only when filterIdentity is false; otherwise setting it is
        // left to the caller.
        data.put("enabled", certificate.getEnabled());
        data.put("keystore", certificate.getKeystore());
        data.put("private", certificate.getHasPrivateKey());
        String alias = certificate.getAlias();

        if( !filterIdentity ) {
            data.put("isIdentity", certificate.getHasPrivateKey());
        }
        data.put("alias", certificate.getAlias());
    }

    /**
     * True only for a system-preloaded certificate with an empty alias; a preloaded certificate
     * that has an alias counts as not preloaded.
     */
    public static boolean isCertPreloaded(CertificateInfo certificate) {
        return (certificate.getSystemPreloaded() && StringHelper.isEmpty(certificate.getAlias())) ;
    }

    public static String getSMSMessageHeader() {
        // Always returns the fixed text "//MDM5//".
        return "//" + "MDM5" + "//";
    }

    /////////////////////////// WIFI

    public static boolean setAutomaticConnectionToWifi(WifiPolicy policy, boolean enabled ) {
        // Returns the SDK result unchanged.
        return policy.setAutomaticConnectionToWifi(enabled);
    }

///////////////////////// PASSWORD

    public static boolean checkFingerprint(PasswordPolicy policy, CallPasswordPolicy argument) {
        // Returns true when the request named one of the two biometric operations, even if the
        // operation failed, and false when it named neither, so the caller can try other handlers.
        // Whether the SDK call succeeded is checked through mustBeTrue.
        try {
            // 1 = fingerprint, 2 = iris
            if (argument.is("enableFingerprintAuthentication")) {
                argument.mustBeTrue(policy.setBiometricAuthenticationEnabled(1, argument.getB("enable")));
                return true;
            }
            if (argument.is("enableIrisAuthentication")) {
                argument.mustBeTrue(policy.setBiometricAuthenticationEnabled(2, argument.getB("enable")));
                return true;
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.toString());
            argument.setFailure(CallPasswordPolicy.ErrorTag.Exception, t.toString());
            // An exception still counts as handled: the failure is recorded on the argument and
            // true is returned.
            return true;
        }
        return false;
    }
}
