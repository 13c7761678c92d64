/*
 * Handles kiosk-mode and related device-customisation commands, dispatching on the function name.
 * The commands go either to the Knox kiosk object from KNOX3 or to CustomDeviceManager's system
 * and pro-kiosk managers. Integer results from the custom managers must be zero, and boolean
 * results from the kiosk object must be true. Disabling kiosk mode clears both the native COSU
 * kiosk and, on Samsung devices, the Knox kiosk, and records the new kiosk status on MDMWrapper.
 * Unknown names set the UnknownFunction failure and a numeric error code.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.util.Log;

import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.thirdparty.norvivel.COSU;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallKioskMode extends Call {
    public CallKioskMode(
            Payload p,
            JSONObject result,
            String function,
            JSONObject parameters) {
        super(p, result, function, parameters);
    }

    @Override
    public Call execute() {
        if (is("enableKioskModeOnly")) {
            // The two enable variants differ only in whether a kiosk package parameter is passed.
            // Neither branch sets success or failure here.
            KNOX3.getKiosk().enableKioskMode();
        } else if (is("enableKioskMode")) {
            KNOX3.getKiosk().enableKioskMode(getS("kioskPackage"));
        } else if (is("setVolumePanelEnabledState")) {
            mustBeZero(CustomDeviceManager.getInstance().getSystemManager().setVolumePanelEnabledState(getB("enabled")));
        } else if (is("setVolumeControlStream")) {
            mustBeZero(CustomDeviceManager.getInstance().getSystemManager().setVolumeControlStream(getI("type")));
        } else if (is("setAudioVolume")) {
            mustBeZero(CustomDeviceManager.getInstance().getSystemManager().setAudioVolume(getI("type"), getI("level")));
        } else if (is("setVolumeKeyAppState")) {
            mustBeZero(CustomDeviceManager.getInstance().getProKioskManager().setVolumeKeyAppState(getB("state")));
        } else if (is("disableKioskMode")) {
            // The native and Knox removals sit in separate try blocks. A failure in one is logged
            // and does not stop the other, and the call reports success in every case.
            try {
                AppLog.i(TAG, "Removing native kiosk [BEGIN]");
                COSU.remove(this.optS("kioskPackage"));

                Log.d(TAG, "### DisableKioskMode: removed kiosk");
                MDMWrapper.getInstance()
                        .setKioskStatus("DeactivatedFromUI");
                AppLog.i(TAG, "Removing native kiosk [END]");
            } catch (Throwable t) {
                AppLog.e(TAG, "Removing native kiosk [ERROR]", t);
            }
            try {
                // The Knox kiosk is disabled and the previous kiosk restored only when KNOX
                // reports a Samsung device; the status is set again after that.
                if (KNOX.isSamsungDevice()) {
                    AppLog.i(TAG, "Removing knox  kiosk [BEGIN]");
                    KNOX3.getKiosk().disableKioskMode();
                    SAFE.restorePreviousKiosk(this.getPayload().getContext());
                    Log.d(TAG, "### DisableKioskMode: removed kiosk");
                    MDMWrapper.getInstance()
                            .setKioskStatus("DeactivatedFromUI");

                    AppLog.i(TAG, "Removing knox kiosk [END]");
                }
            } catch (Throwable t) {
                AppLog.e(TAG, "Removing knox kiosk [ERROR]", t);
            }
            setSuccess(null);
        } else if (is("disableKioskModeSimple")) {
            // Unlike disableKioskMode, this variant skips COSU removal, the device check and the
            // kiosk restore. Any exception from the Knox call escapes.
            KNOX3.getKiosk().disableKioskMode();
            Log.d(TAG, "### DisableKioskMode: removed kiosk");
            MDMWrapper.getInstance()
                    .setKioskStatus("DeactivatedFromUI");
            setSuccess(null);
        } else if (is("set1")) {
            // accepted without any action
        } else if (is("setRecentLongPressActivity")) {
            mustBeZero(CustomDeviceManager.getInstance().getSystemManager().setRecentLongPressActivity(getS("packageName")));
        } else if (is("setForceAutoStartUpState")) {
            // The boolean is passed to the system manager as an int: true becomes 1 and false
            // becomes 0.
            mustBeZero(CustomDeviceManager.getInstance().getSystemManager().setForceAutoStartUpState(getB("on") ? 1 : 0));
        } else if (is("removeWidget")) {
            Log.i(TAG, "HELLO");
            CustomDeviceManager customDeviceManager = CustomDeviceManager.getInstance();
            AppWidgetManager wm = AppWidgetManager.getInstance(this.getContext());
            List<AppWidgetProviderInfo> widgets = wm.getInstalledProviders();
            SystemManager sm = customDeviceManager.getSystemManager();
            // Counts matched widgets only to number them in the log line.
            int x = 0;
            for (AppWidgetProviderInfo w : widgets) {
                // Only the requested provider is tried, not every installed one.
                if (w.configure == null || !new ComponentName(getS("package"), getS("provider")).equals(w.provider)) {
                    continue;
                }
                // The provider is addressed as "package/class" of its configure component.
                // Package "p" and class "p.W" give "p/p.W".
                int r = sm.removeWidget(w.configure.getPackageName() + "/" + w.configure.getClassName());
                Log.w(TAG, "onViewCreated, widget " + (x++) + ": " + w.configure.getPackageName() + ", " + w.configure.getClassName() + "=>" + r);
            }
            // Then the requested component itself is removed. Its result is not checked.
            sm.removeWidget(getS("package") +
                    "/" +
                    getS("provider"));
        } else if (is("allowTaskManager")) {
            mustBeTrue(KNOX3.getKiosk().allowTaskManager(getB("allow")));
        } else if (is("hideSystemBar")) {
            mustBeTrue(KNOX3.getKiosk().hideSystemBar(getB("hide")));
        } else if (is("allowHardwareKeys")) {
            // The comma-separated key IDs are parsed into integers, so "3,4" gives [3, 4]. Any
            // part that is not a valid int makes parseInt throw.
            ArrayList<Integer> list = new ArrayList<>();
            String[] ids = getS("hwKeyId").split(",");
            if (ids.length > 0) {
                for (String id : ids) {
                    list.add(Integer.parseInt(id));
                }
                // Success is set only when allowHardwareKeys returns null. For any other return
                // value, this branch sets no result.
                if (KNOX3.getKiosk().allowHardwareKeys(list, getB("allow")) == null) {
                    setSuccess(null);
                }
            }
        } else {
            // The failure tag is set before the payload error code here, which is the reverse of
            // the order used in the other files.
            setFailure(ErrorTag.UnknownFunction);
            this.getPayload().setErrorCode(411005);
        }
        return this;
    }
}
