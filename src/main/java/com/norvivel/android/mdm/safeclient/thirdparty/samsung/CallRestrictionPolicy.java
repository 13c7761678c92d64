/*
 * Runs one Knox restriction command, chosen by the call's function name, and records its outcome
 * on the call. execute first chooses the policy objects. It starts with the default device
 * manager's RestrictionPolicy, optionally wraps it with KnoxCompatibilityLayer, and replaces both
 * with the parent-instance manager when the 'parent' argument is true. A long if/else chain then
 * matches the name with is(...). A matching setter passes its boolean result to mustBeTrue, and a
 * matching query hands its state to returnBoolean. A name that matches nothing gets an
 * unknown-function failure tag and an error code on the payload.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallRestrictionPolicy extends Call {

    /**
     * Adds no state of its own; all four arguments go straight to Call.
     */
    public CallRestrictionPolicy(Payload payload, JSONObject container, String keyName, JSONObject json) {
        super(payload, container, keyName, json);
    }

    @Override
    public Call execute() throws Exception {
        // edm is kept alongside restrictionPolicy because the DeX, multi-user and NFC branches use
        // the manager itself, not the restriction policy.
        EnterpriseDeviceManager edm = KNOX3.enterprise();
        RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
        // The compatibility layer wraps the policy only when the payload's transparency settings
        // choose Knox for this call; otherwise the plain Knox policy is used.
        if (((SafePayload) this.getPayload()).getTransparency().isUseKnox(this)) {
            restrictionPolicy = KnoxCompatibilityLayer.getRestrictionPolicy(restrictionPolicy, this.getContext());
        }
        // This runs after the wrapping step, so a true 'parent' argument replaces both edm and the
        // possibly wrapped policy with the parent instance's, and the compatibility wrapper is
        // then not used.
        if (this.getB("parent")) {
            edm = EnterpriseDeviceManager.getParentInstance(ApplicationContext.getContext());
            restrictionPolicy = edm.getRestrictionPolicy();
        }

        // Each setter name maps onto the Knox method of the same name. The argument key differs
        // per branch ('enable', 'allow' or 'disallow'), so a command must send the key that its
        // branch reads.
        if (is("allowBluetooth")) {
            mustBeTrue(restrictionPolicy.allowBluetooth(this.getB("enable")));
        } else if (is("allowGoogleAccountsAutoSync")) {
            // These two branches fetch a fresh policy from KNOX3.enterprise(), so neither the
            // compatibility wrapper nor the parent instance applies to them.
            mustBeTrue(KNOX3.enterprise().getRestrictionPolicy().allowGoogleAccountsAutoSync(getB("allow")));
        } else if (is("allowGoogleCrashReport")) {
            mustBeTrue(KNOX3.enterprise().getRestrictionPolicy().allowGoogleCrashReport(getB("allow")));
        } else if (is("allowAirplaneMode")) {
            mustBeTrue(restrictionPolicy.allowAirplaneMode(this.getB("allow")));
        } else if (is("setDexDisabled")) {
            // Goes through edm, so when 'parent' is true the DeX setting is applied on the parent
            // instance.
            mustBeTrue(edm.getDexManager().setDexDisabled(this.getB("disallow")));
        } else if (is("allowLockScreenWidget")) {
            // The lock-screen widget and shortcut branches call the same Knox method and differ
            // only in the first argument: 1 here and 2 in the next branch.
            mustBeTrue( restrictionPolicy.allowLockScreenView(1, this.getB("allow")));
        } else if (is("allowLockScreenShortcut")) {
            mustBeTrue( restrictionPolicy.allowLockScreenView(2,  this.getB("allow")));
        } else if (is("allowFirmwareRecovery")) {
            mustBeTrue( restrictionPolicy.allowFirmwareRecovery(this.getB("allow")));
        } else if (is("allowFactoryReset")) {
            mustBeTrue(restrictionPolicy.allowFactoryReset(this.getB("enable")));
        } else if (is("allowShareList")) {
            mustBeTrue(restrictionPolicy.allowShareList(this.getB("allow")));
        } else if (is("setCCMode")) {
            // The advanced restriction branches get their policy from EnterpriseKnoxManager with
            // this call's context, independent of edm, so neither the 'parent' flag nor the
            // compatibility wrapper affects them.
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).getAdvancedRestrictionPolicy().setCCMode(this.getB("enable")));
        } else if (is("allowRemoteControl")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).getAdvancedRestrictionPolicy().allowRemoteControl(this.getB("allow")));
        } else if (is("allowBLE")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).getAdvancedRestrictionPolicy().allowBLE(this.getB("allow")));
        } else if (is("allowFirmwareAutoUpdate")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).getAdvancedRestrictionPolicy().allowFirmwareAutoUpdate(this.getB("allow")));
        } else if (is("allowLocalContactStorage")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).getAdvancedRestrictionPolicy().allowLocalContactStorage(this.getB("allow")));
        } else if (is("allowWifiScanning")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).getAdvancedRestrictionPolicy().allowWifiScanning(this.getB("allow")));
        } else if (is("allowOnlySecureConnections")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).getAdvancedRestrictionPolicy().allowOnlySecureConnections(this.getB("allow")));
        } else if (is("allowUserSetAlwaysOn")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).getAdvancedRestrictionPolicy().allowUserSetAlwaysOn(this.getB("allow")));
        } else if (is("enableODETrustedBootVerification")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).getAdvancedRestrictionPolicy().enableODETrustedBootVerification(this.getB("allow")));
        } else if (is("allowVideoRecord")) {
            mustBeTrue(restrictionPolicy.allowVideoRecord(this.getB("enable")));
        } else if (is("allowAudioRecord")) {
            mustBeTrue(restrictionPolicy.allowAudioRecord(this.getB("enable")));
        } else if (is("allowGoogleCrashReport")) {
            mustBeTrue(restrictionPolicy.allowGoogleCrashReport(this.getB("enable")));
        } else if (is("allowOTAUpgrade")) {
            mustBeTrue(restrictionPolicy.allowOTAUpgrade(this.getB("enable")));
        } else if (is("allowPowerOff")) {
            mustBeTrue(restrictionPolicy.allowPowerOff(this.getB("enable")));
        } else if (is("allowSDCardWrite")) {
            mustBeTrue(restrictionPolicy.allowSDCardWrite(this.getB("enable")));
        } else if (is("allowStatusBarExpansion")) {
            mustBeTrue(restrictionPolicy.allowStatusBarExpansion(this.getB("enable")));
        } else if (is("allowWallpaperChange")) {
            mustBeTrue(restrictionPolicy.allowWallpaperChange(this.getB("enable")));
        } else if (is("allowMultipleUsers")) {
            // Logs the function name before applying the setting. Like DeX, this goes through edm,
            // so the parent instance is used when 'parent' is true.
            AppLog.i(TAG, "allowMultipleUsers");
            mustBeTrue(edm.getMultiUserManager().allowMultipleUsers( this.getB("allow")));
        } else if (is("allowSettingsChanges")) {
            mustBeTrue(restrictionPolicy.allowSettingsChanges(this.getB("enable")));
        } else if (is("allowVpn")) {
            mustBeTrue(restrictionPolicy.allowVpn(this.getB("enable")));
        } else if (is("allowWiFi")) {
            mustBeTrue(restrictionPolicy.allowWiFi(this.getB("enable")));
        } else if (is("setAllowNonMarketApps")) {
            mustBeTrue(restrictionPolicy.setAllowNonMarketApps(this.getB("enable")));
        } else if (is("setBackgroundData")) {
            mustBeTrue(restrictionPolicy.setBackgroundData(this.getB("enable")));
        } else if (is("setBackup")) {
            mustBeTrue(restrictionPolicy.setBackup(this.getB("enable")));
        } else if (is("setBluetoothTethering")) {
            mustBeTrue(restrictionPolicy.setBluetoothTethering(this.getB("enable")));
        } else if (is("setCameraState")) {
            // Camera is the only setter that checks transparency again. When Safe is chosen it
            // uses the policy selected above. When Knox is chosen it calls
            // KnoxCompatibilityLayer.setCameraState with the call's context instead of going
            // through the policy object.
            if (((SafePayload)this.getPayload()).getTransparency().isUseSafe(this)) {
                mustBeTrue(restrictionPolicy.setCameraState(this.getB("enable")));
            }
            else if (((SafePayload) this.getPayload()).getTransparency().isUseKnox(this)) {
                mustBeTrue(KnoxCompatibilityLayer.setCameraState(getContext(), this.getB("enable")));
            }
        } else if (is("setCellularData")) {
            mustBeTrue(restrictionPolicy.setCellularData(this.getB("enable")));
        } else if (is("setClipboardEnabled")) {
            mustBeTrue(restrictionPolicy.setClipboardEnabled(this.getB("enable")));
        } else if (is("setEnableNFC")) {
            // This branch reads 'enable' once and uses the same value for both NFC calls below.
            boolean enableNfc = this.getB("enable");
            // When disabling, NFC is first switched off with startNFC(false) before state changes
            // are blocked. Any Throwable from that step is logged and swallowed, so
            // allowNFCStateChange(false) still runs and alone decides the result.
            if (false == enableNfc) {
                try {
                    edm.getNfcPolicy().startNFC(false);
                } catch (Throwable t) {
                    AppLog.e(TAG, t.getMessage(), t);
                }
            }
            mustBeTrue(edm.getNfcPolicy().allowNFCStateChange(enableNfc));
        } else if (is("setHomeKeyState")) {
            mustBeTrue(restrictionPolicy.setHomeKeyState(this.getB("enable")));
        } else if (is("setLockScreenState")) {
            mustBeTrue(restrictionPolicy.setLockScreenState(this.getB("enable")));
        } else if (is("setMicrophoneState")) {
            mustBeTrue(restrictionPolicy.setMicrophoneState(this.getB("enable")));
        } else if (is("setMockLocation")) {
            mustBeTrue(restrictionPolicy.setMockLocation(this.getB("enable")));
        } else if (is("setScreenCapture")) {
            mustBeTrue(restrictionPolicy.setScreenCapture(this.getB("enable")));
        } else if (is("allowShareList")) {
            mustBeTrue(restrictionPolicy.allowShareList(this.getB("allow")));
        } else if (is("setSdCardState")) {
            mustBeTrue(restrictionPolicy.setSdCardState(this.getB("enable")));
        } else if (is("setTethering")) {
            mustBeTrue(restrictionPolicy.setTethering(this.getB("enable")));
        } else if (is("setUsbDebuggingEnabled")) {
            mustBeTrue(restrictionPolicy.setUsbDebuggingEnabled(this.getB("enable")));
        } else if (is("allowUsbHostStorage")) {
            mustBeTrue(restrictionPolicy.allowUsbHostStorage( this.getB("allow")));
        } else if (is("setUsbMediaPlayerAvailability")) {
            mustBeTrue(restrictionPolicy.setUsbMediaPlayerAvailability(this.getB("enable")));
        } else if (is("setUsbTethering")) {
            mustBeTrue(restrictionPolicy.setUsbTethering(this.getB("enable")));
        } else if (is("setWifiTethering")) {
            mustBeTrue(restrictionPolicy.setWifiTethering(this.getB("enable")));
        } else if (is("isWifiTetheringEnabled")) {
            // Query branches pass the Knox boolean straight to returnBoolean without mustBeTrue,
            // so false is reported as an answer rather than checked as a setter result.
            returnBoolean(restrictionPolicy.isWifiTetheringEnabled());
        } else if (is("isBackgroundDataEnabled")) {
            returnBoolean(restrictionPolicy.isBackgroundDataEnabled());
        } else if (is("isBluetoothTetheringEnabled")) {
            returnBoolean(restrictionPolicy.isBluetoothTetheringEnabled());
        } else if (is("isCellularDataAllowed")) {
            returnBoolean(restrictionPolicy.isCellularDataAllowed());
        } else if (is("isFactoryResetAllowed")) {
            returnBoolean(restrictionPolicy.isFactoryResetAllowed());
        } else if (is("isGoogleCrashReportAllowed")) {
            returnBoolean(restrictionPolicy.isGoogleCrashReportAllowed());
        } else if (is("isHomeKeyEnabled")) {
            returnBoolean(restrictionPolicy.isHomeKeyEnabled());
        } else if (is("isMockLocationEnabled")) {
            returnBoolean(restrictionPolicy.isMockLocationEnabled());
        } else if (is("isNonMarketAppAllowed")) {
            returnBoolean(restrictionPolicy.isNonMarketAppAllowed());
        } else if (is("isOTAUpgradeAllowed")) {
            returnBoolean(restrictionPolicy.isOTAUpgradeAllowed());
        } else if (is("isPowerOffAllowed")) {
            returnBoolean(restrictionPolicy.isPowerOffAllowed());
        } else if (is("isSDCardWriteAllowed")) {
            returnBoolean(restrictionPolicy.isSDCardWriteAllowed());
        } else if (is("isSdCardEnabled")) {
            returnBoolean(restrictionPolicy.isSdCardEnabled());
        } else if (is("isStatusBarExpansionAllowed")) {
                returnBoolean(restrictionPolicy.isStatusBarExpansionAllowed());
        } else if (is("isTetheringEnabled")) {
                returnBoolean(restrictionPolicy.isTetheringEnabled());
        } else if (is("isUsbDebuggingEnabled")) {
                returnBoolean(restrictionPolicy.isUsbDebuggingEnabled());
        } else if (is("isUsbTetheringEnabled")) {
                returnBoolean(restrictionPolicy.isUsbTetheringEnabled());
        } else if (is("isVpnAllowed")) {
                returnBoolean(restrictionPolicy.isVpnAllowed());
        } else if (is("isWallpaperChangeAllowed")) {
                returnBoolean(restrictionPolicy.isWallpaperChangeAllowed());
        } else if (is("isBackupAllowed")) {
                // These queries also read 'showMsg' and forward it to the Knox method as its only
                // argument.
                returnBoolean(restrictionPolicy.isBackupAllowed( this.getB("showMsg")));
        } else if (is("isBluetoothEnabled")) {
                returnBoolean(restrictionPolicy.isBluetoothEnabled( this.getB("showMsg")));
        } else if (is("isCameraEnabled")) {
                returnBoolean(restrictionPolicy.isCameraEnabled( this.getB("showMsg")));
        } else if (is("isClipboardAllowed")) {
                returnBoolean(restrictionPolicy.isClipboardAllowed( this.getB("showMsg")));
        } else if (is("isMicrophoneEnabled")) {
                returnBoolean(restrictionPolicy.isMicrophoneEnabled( this.getB("showMsg")));
        } else if (is("isScreenCaptureEnabled")) {
                returnBoolean(restrictionPolicy.isScreenCaptureEnabled( this.getB("showMsg")));
        } else if (is("isSettingsChangesAllowed")) {
                returnBoolean(restrictionPolicy.isSettingsChangesAllowed( this.getB("showMsg")));
        } else if (is("isUsbMediaPlayerAvailable")) {
                returnBoolean(restrictionPolicy.isUsbMediaPlayerAvailable( this.getB("showMsg")));
        } else if (is("isWiFiEnabled")) {
                returnBoolean(restrictionPolicy.isWiFiEnabled( this.getB("showMsg")));
        } else {
            // Reached when no branch matches the function name. The failure tag is set on the
            // call, and the numeric code is set on its payload.
            this.setFailure(ErrorTag.UnknownFunction);
            this.getPayload().setErrorCode(411005);
        }
        // Unless a Knox call throws, the method returns the same object, and callers read success,
        // failure or the returned boolean from it.
        return this;
    }
}
