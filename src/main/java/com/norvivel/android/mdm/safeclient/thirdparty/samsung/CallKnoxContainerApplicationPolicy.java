package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

/**
 * Application functions (install, uninstall, start) on the device, or in the Knox container when
 * the transparency mode (or the call's "target") says so.
 */
public class CallKnoxContainerApplicationPolicy extends Call {

    public CallKnoxContainerApplicationPolicy(Payload payload, JSONObject result, String function, JSONObject parameters) {
        super(payload, result, function, parameters);
    }

    @Override
    public Call execute() {
        try {
            ApplicationPolicy policy = KNOX3.enterprise().getApplicationPolicy();
            if (((SafePayload) getPayload()).getTransparency().isUseKnox(this)) {
                policy = KnoxCompatibilityLayer.getApplicationPolicy(policy, getContext());
            }
            if (is("installApplication")) {
                mustBeTrue(policy.installApplication(getS("apkFilePath"), getB("installOnSDCard")));
            } else if (is("uninstallApplication")) {
                mustBeTrue(policy.uninstallApplication(getS("packageName"), getB("keepDataAndCache")));
            } else if (is("startApp")) {
                policy.startApp(getS("packageName"), getS("className"));
            } else {
                setFailure(ErrorTag.UnknownFunction);
                getPayload().setErrorCode(411005);
            }
        } catch (Exception ex) {
            setFailure(ErrorTag.Exception, ex.getMessage());
        } catch (Throwable t) {
            setFailure(ErrorTag.SevereException, t.getMessage());
        }
        return this;
    }
}
