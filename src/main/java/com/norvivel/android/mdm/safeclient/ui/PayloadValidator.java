/*
 * Checks an encoded activation payload before enrollment and returns false only in one case: the
 * device reports API 29 or later, AFWHelper calls it a normal device, and the payload's extra does
 * not start with "afw:" in any letter case. In that case it starts a background report of the
 * failed enrollment to the server, shows a toast on the UI thread and rejects the payload. Every
 * other path returns true, including a payload that fails to decode or parse, because any
 * Throwable is logged and then falls through.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.os.Build;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.WebServicesHelper;
import com.norvivel.android.mdm.safeclient.base.web.Android11_Authentication;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;

import org.json.JSONObject;

public class PayloadValidator {

    private final static String TAG = Constants.TAG_PREFFIX + "PYV";

    public static boolean valid(final Activity activity, final String encoded, ActivationPayload.Origin origin) {
        try {
            String decoded = ActivationLogic.decode(encoded);

            final ActivationPayload payload = new ActivationPayload(decoded, origin);
            // Server base built as web:port/page; the failure report below adds its path to it.
            final String web = payload.getWeb() + ":" + payload.getPort() + "/" + payload.getPage();

            if (Build.VERSION.SDK_INT >= 29 && AFWHelper.isNormalDevice(activity)) {
                // Not AFW
                if (!payload.getExtra().toLowerCase().startsWith("afw:")) {
                    // The report runs on its own thread and is not awaited, so false is returned
                    // whether or not the POST succeeds.
                    new Thread(() -> {
                        // The report URL always ends in /mobile/service.php: a base of "h:443/app"
                        // becomes "h:443/app/mobile/service.php", while "h:443/mobile" only gains
                        // "/service.php".
                        try {
                            // Try to notify
                            String service = (web.endsWith("/mobile") ? web : web + "/mobile") + "/service.php";
                            JSONObject post = new JSONObject();
                            post.put("action", "enrollFailure");
                            post.put("errorDescription", "Device Admin enroll attempt in Android 10 device");
                            post.put("errorCode", 411006);
                            post.put("payload", encoded);
                            String auth = Android11_Authentication.getAuthentication();
                            // Without a stored authentication string, a header is built from the
                            // MDM id and the payload's password.
                            if (auth == null) {
                                auth = "7PMDM " + WebServicesHelper.getMDMId() + " " + payload.getPassword();
                            }
                            AppLog.i(TAG, "POST [" + service + "]");
                            WebServicesHelper.postInternalWithAuth(service, post.toString(), auth);
                        } catch (Throwable t2) {
                            AppLog.e(TAG, t2.getMessage(), t2);
                        }
                    }).start();
                    // Posting through runOnUiThread lets this method be called from any thread
                    // while the toast is still shown on the UI thread.
                    activity.runOnUiThread(() -> {
                        AppToast.makeText(32, activity, activity.getString(R.string.check_android10_da));
                    });
                    return false;
                }
            }
        } catch (Throwable t) {
            // Decode or parse errors land here and the method still returns true.
            AppLog.e(TAG, t.getMessage(), t);
        }
        return true;
    }

}
