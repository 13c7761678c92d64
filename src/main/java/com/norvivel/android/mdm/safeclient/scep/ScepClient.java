package com.norvivel.android.mdm.safeclient.scep;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import org.json.JSONObject;

/**
 * User certificate enrolment through SCEP, returning the PKCS#12 (key and certificate) that the
 * KeyChain install screen takes. The SCEP messages are CMS (PKCS#7) signed and enveloped data,
 * and this build has no CMS library, so an enrolment is refused with an exception that the
 * callers report as a failed action.
 */
public class ScepClient {

    private static final String TAG = Constants.TAG_PREFFIX + "SCEP";

    public static byte[] enrollCerificate(JSONObject parameters) throws Exception {
        AppLog.w(TAG, "SCEP enrolment asked for " + parameters.optString("scepUrl", parameters.optString("url")));
        throw new UnsupportedOperationException("SCEP enrolment is not available in this build (no CMS library)");
    }
}
