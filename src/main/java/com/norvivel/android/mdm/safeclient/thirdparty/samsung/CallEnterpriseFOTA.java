/*
 * Handles one Knox firmware-over-the-air command: execute accepts only "requestUpdate" and stores
 * its "enable" flag as the KnoxFOTA policy. Any other name fails with UnknownFunction and error
 * code 411005.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import org.json.JSONObject;

public class CallEnterpriseFOTA extends Call {

    private static final String TAG = Constants.TAG_PREFFIX + "ELM";

    public CallEnterpriseFOTA(Payload payload, JSONObject request, String context, JSONObject additional) {
        super(payload, request, context,additional);
    }

    @Override
    public Call execute() throws Exception {

        if (is("requestUpdate")) {

            boolean enabled = getB("enable");
            PolicyHelper.setPolicy(Constants.PolicyType.KnoxFOTA,enabled);
            setSuccess(null);
        } else {
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(411005);
        }
        return this;
    }

    /**
     * A present, non-empty knoxLicense goes to KnoxCompatibilityLayer, while an empty one fails
     * with InvalidParameters. Only when knoxLicense is absent does a "key" field start
     * SafeCompatibilityLayer, which is handed the "license" field.
     */
    private Call reactivate() {

        if (contains("knoxLicense")) {
            if (getS("knoxLicense").length() > 0) {
                KnoxCompatibilityLayer.reactivateLicense(getContext(), getS("knoxLicense"));
                return setSuccess(null);
            }
        } else if (contains("key")) {
            SafeCompatibilityLayer.activateLicense(getContext(), getS("license"));
            return setSuccess(null);
        }
        return setFailure(ErrorTag.InvalidParameters);
    }
}
