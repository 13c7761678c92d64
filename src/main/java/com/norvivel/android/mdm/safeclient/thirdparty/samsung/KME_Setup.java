/*
 * Completes a device enrollment from a Base64 activation payload and a secret. run first asks the
 * Knox application policy to whitelist this package from battery optimization and to add it to the
 * force-stop blacklist, and each of those two calls logs and swallows its own failure. It then
 * hashes the telephony device ID and the serial into one identifier and puts it in place of each
 * ACTIVATION token in the decoded payload. Next it sets two flags and, after a ten-second pause,
 * broadcasts the Knox enroll intent. It finishes by handing the payload to ActivationLogic,
 * opening DefaultActivity and showing a toast.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.samsung.android.knox.AppIdentity;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.DeviceIdHelper;
import com.norvivel.android.mdm.safeclient.base.tools.Base64;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.ui.AppToast;
import com.norvivel.android.mdm.safeclient.ui.DefaultActivity;

import java.util.ArrayList;
import java.util.List;

public class KME_Setup {
    private final static String TAG = Constants.TAG_PREFFIX + "KMES";

    /**
     * Only the two policy calls are guarded. Any exception after them, from the device ID lookup,
     * decoding, sleeping or the broadcast, propagates to the caller, and the two flags stay set if
     * a later step throws.
     */
    static public void run(Context context, String payload, String secret) throws Exception {
        try {
            AppIdentity appIdentity = new AppIdentity(context.getPackageName(), null);
            int result = KNOX3.enterprise().getApplicationPolicy().addPackageToBatteryOptimizationWhiteList(appIdentity);
            AppLog.i(TAG, "addPackageToBatteryOptimizationWhiteList:" + result);
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
        }
        try {
            List<String> packagesToWhiteList = new ArrayList<>();
            packagesToWhiteList.add(context.getPackageName());
            // The call takes a list, so the single package name is wrapped in one; despite the
            // variable name it is added to the force-stop blacklist.
            boolean result = KNOX3.enterprise().getApplicationPolicy().addPackagesToForceStopBlackList(packagesToWhiteList);
            AppLog.i(TAG, "addPackagesToForceStopBlackList:" + result);
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
        }

        String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        String id = DeviceIdHelper.getSerial();
        // Example: hash H1 of the device ID and hash H2 of the serial give "H1|H2".
        String did = DeviceIdHelper.hash(deviceId) + "|" + DeviceIdHelper.hash(id);
        // new String(byte[]) decodes with the platform default charset; replaceAll reads
        // ACTIVATION as a regex that matches only that literal word, so every occurrence is
        // replaced.
        String payloadData = new String(Base64.decode(payload));
        payloadData = payloadData.replaceAll("ACTIVATION", did);
        MDMWrapper.setFlag(Constants.Flags.KMEDevice.toString(), context);
        MDMWrapper.setFlag(Constants.Flags.KME_Setup.toString(), context);
        // Blocks the calling thread for ten seconds; an interrupt throws InterruptedException out
        // of run.
        Thread.sleep(10000);
        // The broadcast carries the raw device ID, not the hashed identifier placed in the
        // payload.
        Intent enrollIntent = new Intent("com.sec.enterprise.knox.intent.action.ENROLL");
        enrollIntent.putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", secret);
        enrollIntent.putExtra("com.sec.enterprise.knox.intent.extra.RESULT", true);
        enrollIntent.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", deviceId);
        context.sendBroadcast(enrollIntent);
        ActivationPayload activationPayload = new ActivationPayload(payloadData, ActivationPayload.Origin.KME);
        ActivationLogic.finalizeActivation(activationPayload, context);
        Intent intent1 = new Intent(context, DefaultActivity.class);
        // NEW_TASK is required when starting an activity from a context that need not be an
        // Activity; CLEAR_TOP drops any activities above an existing DefaultActivity.
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent1);
        AppToast.makeText(42, context, "Device is enrolled");
    }
}
