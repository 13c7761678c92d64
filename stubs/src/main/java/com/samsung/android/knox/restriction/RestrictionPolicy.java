// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.restriction.RestrictionPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

public class RestrictionPolicy {

    private final Map<String, Boolean> state = new HashMap<>();

    private boolean set(String key, boolean value) {
        state.put(key, value);
        return true;
    }

    private boolean get(String key) {
        Boolean value = state.get(key);
        return value == null || value;
    }

    public boolean allowAirplaneMode(boolean value) {
        return set("airplaneMode", value);
    }

    public boolean allowAudioRecord(boolean value) {
        return set("audioRecord", value);
    }

    public boolean allowBluetooth(boolean value) {
        return set("bluetooth", value);
    }

    public boolean allowFactoryReset(boolean value) {
        return set("factoryReset", value);
    }

    public boolean allowFirmwareRecovery(boolean value) {
        return set("firmwareRecovery", value);
    }

    public boolean allowGoogleAccountsAutoSync(boolean value) {
        return set("googleAccountsAutoSync", value);
    }

    public boolean allowGoogleCrashReport(boolean value) {
        return set("googleCrashReport", value);
    }

    public boolean allowOTAUpgrade(boolean value) {
        return set("otaUpgrade", value);
    }

    public boolean allowPowerOff(boolean value) {
        return set("powerOff", value);
    }

    public boolean allowSDCardWrite(boolean value) {
        return set("sdCardWrite", value);
    }

    public boolean allowSettingsChanges(boolean value) {
        return set("settingsChanges", value);
    }

    public boolean allowShareList(boolean value) {
        return set("shareList", value);
    }

    public boolean allowStatusBarExpansion(boolean value) {
        return set("statusBarExpansion", value);
    }

    public boolean allowUsbHostStorage(boolean value) {
        return set("usbHostStorage", value);
    }

    public boolean allowVideoRecord(boolean value) {
        return set("videoRecord", value);
    }

    public boolean allowVpn(boolean value) {
        return set("vpn", value);
    }

    public boolean allowWallpaperChange(boolean value) {
        return set("wallpaperChange", value);
    }

    public boolean allowWiFi(boolean value) {
        return set("wifi", value);
    }

    public boolean setAllowNonMarketApps(boolean value) {
        return set("nonMarketApps", value);
    }

    public boolean setBackgroundData(boolean value) {
        return set("backgroundData", value);
    }

    public boolean setBackup(boolean value) {
        return set("backup", value);
    }

    public boolean setBluetoothTethering(boolean value) {
        return set("bluetoothTethering", value);
    }

    public boolean setCameraState(boolean value) {
        return set("camera", value);
    }

    public boolean setCellularData(boolean value) {
        return set("cellularData", value);
    }

    public boolean setClipboardEnabled(boolean value) {
        return set("clipboard", value);
    }

    public boolean setHomeKeyState(boolean value) {
        return set("homeKey", value);
    }

    public boolean setLockScreenState(boolean value) {
        return set("lockScreen", value);
    }

    public boolean setMicrophoneState(boolean value) {
        return set("microphone", value);
    }

    public boolean setMockLocation(boolean value) {
        return set("mockLocation", value);
    }

    public boolean setScreenCapture(boolean value) {
        return set("screenCapture", value);
    }

    public boolean setSdCardState(boolean value) {
        return set("sdCard", value);
    }

    public boolean setTethering(boolean value) {
        return set("tethering", value);
    }

    public boolean setUsbDebuggingEnabled(boolean value) {
        return set("usbDebugging", value);
    }

    public boolean setUsbMediaPlayerAvailability(boolean value) {
        return set("usbMediaPlayer", value);
    }

    public boolean setUsbTethering(boolean value) {
        return set("usbTethering", value);
    }

    public boolean setWifiTethering(boolean value) {
        return set("wifiTethering", value);
    }

    public boolean isBackgroundDataEnabled() {
        return get("backgroundData");
    }

    public boolean isBackupAllowed(boolean showMsg) {
        return get("backup");
    }

    public boolean isBluetoothEnabled(boolean showMsg) {
        return get("bluetooth");
    }

    public boolean isBluetoothTetheringEnabled() {
        return get("bluetoothTethering");
    }

    public boolean isCameraEnabled(boolean showMsg) {
        return get("camera");
    }

    public boolean isCellularDataAllowed() {
        return get("cellularData");
    }

    public boolean isClipboardAllowed(boolean showMsg) {
        return get("clipboard");
    }

    public boolean isFactoryResetAllowed() {
        return get("factoryReset");
    }

    public boolean isGoogleCrashReportAllowed() {
        return get("googleCrashReport");
    }

    public boolean isHomeKeyEnabled() {
        return get("homeKey");
    }

    public boolean isMicrophoneEnabled(boolean showMsg) {
        return get("microphone");
    }

    public boolean isMockLocationEnabled() {
        return get("mockLocation");
    }

    public boolean isNonMarketAppAllowed() {
        return get("nonMarketApps");
    }

    public boolean isOTAUpgradeAllowed() {
        return get("otaUpgrade");
    }

    public boolean isPowerOffAllowed() {
        return get("powerOff");
    }

    public boolean isSDCardWriteAllowed() {
        return get("sdCardWrite");
    }

    public boolean isScreenCaptureEnabled(boolean showMsg) {
        return get("screenCapture");
    }

    public boolean isSdCardEnabled() {
        return get("sdCard");
    }

    public boolean isSettingsChangesAllowed(boolean showMsg) {
        return get("settingsChanges");
    }

    public boolean isStatusBarExpansionAllowed() {
        return get("statusBarExpansion");
    }

    public boolean isTetheringEnabled() {
        return get("tethering");
    }

    public boolean isUsbDebuggingEnabled() {
        return get("usbDebugging");
    }

    public boolean isUsbMediaPlayerAvailable(boolean showMsg) {
        return get("usbMediaPlayer");
    }

    public boolean isUsbTetheringEnabled() {
        return get("usbTethering");
    }

    public boolean isVpnAllowed() {
        return get("vpn");
    }

    public boolean isWallpaperChangeAllowed() {
        return get("wallpaperChange");
    }

    public boolean isWiFiEnabled(boolean showMsg) {
        return get("wifi");
    }

    public boolean isWifiTetheringEnabled() {
        return get("wifiTethering");
    }

    public boolean setUseSecureKeypad(boolean value) {
        return set("secureKeypad", value);
    }

    /** view 1 = widgets, 2 = shortcuts */
    public boolean allowLockScreenView(int view, boolean allow) {
        return set("lockScreenView" + view, allow);
    }

}
