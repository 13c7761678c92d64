/*
 * Decides how a device is reported as enrolled by adding is_kme_device and sometimes
 * enrollment_program to an outgoing request. The checks run in priority order and the first match
 * returns early: a stored activation password of kme, then the ZTE flag, then any of three KME
 * signals (flag, enrollment document, activation origin). Errors are swallowed, so the request can
 * go out with neither parameter.
 */
package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.ui.JS;

import org.json.JSONObject;

public class KMEHelper {
    private final static String TAG = Constants.TAG_PREFFIX;

    public static void addParameters(HTTPURLParameter httpurlParameter, MDMWrapper mdmWrapper) {
        /**
         * Check if kme must be set..
         */

        try {
            // Any failure while reading the activation password is ignored, so the flag-based
            // checks below still run.
            String password = MDMWrapper.getInstance().getDB().getObject("activation_data").getS("password");
            if (password != null && password.equalsIgnoreCase("kme")) {
                httpurlParameter.addParameter("is_kme_device", "1");
                httpurlParameter.addParameter("enrollment_program", "1");
                return;
            }
        } catch (Throwable e) {
            // ignore
        }

        try {
            // ZTE enrollment reports program 2 with is_kme_device 0 and skips every KME check.
            if (MDMWrapper.hasFlag(mdmWrapper.getAppContext(), Constants.Flags.ZTEDevice.toString())) {
                httpurlParameter.addParameter("enrollment_program", "2");
                httpurlParameter.addParameter("is_kme_device", "0");
                return;
            }

            boolean kme = MDMWrapper.hasFlag(mdmWrapper.getAppContext(), Constants.Flags.KMEDevice.toString());

            try {
                String enrollment = MDMWrapper.loadString(ApplicationContext.getContext(), Constants.Flags.Enrollment.toString());
                if (enrollment != null) {
                    JSONObject enrollmentDoc = new JSONObject(enrollment);
                    JSONObject activation = JS.doc(enrollmentDoc, "activation");
                    String enrollment_bundle = JS.s(activation, "kme");
                    // Any non-empty kme value under activation marks the device as KME; parse
                    // errors only log a warning.
                    if (enrollment_bundle.length() > 0) {
                        kme = true;
                    }
                }
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage(), e);
            }

            // The activation origin is consulted only when neither the flag nor the enrollment
            // document set kme; KME and KME_DO match case-insensitively.
            if (!kme) {
                String activationOrigin = MDMWrapper.getInstance().getDB().getString(Constants.Keys.ActivationOrigin.name(), "");
                if (StringHelper.equalsIgnoreCase(activationOrigin, "KME") ||
                        StringHelper.equalsIgnoreCase(activationOrigin, "KME_DO")) {
                    kme = true;
                }
            }

            // On this path is_kme_device is always sent but enrollment_program only for KME, so a
            // non-KME, non-ZTE device sends just is_kme_device=0.
            httpurlParameter.addParameter("is_kme_device", (kme ? "1" : "0"));

            if (kme) {
                httpurlParameter.addParameter("enrollment_program", "1");
            }

        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage());
        }

    }
}
