package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

/**
 * Configuration of the Knox container. Without a container the call fails with the exception.
 */
public class CallKnoxContainerConfigurationPolicy extends Call {

    public CallKnoxContainerConfigurationPolicy(Payload payload, JSONObject result, String function, JSONObject parameters) {
        super(payload, result, function, parameters);
    }

    @Override
    public Call execute() {
        try {
            if (is("setContactsSharingEnabled")) {
                mustBeTrue(KNOX3.container().getContainerConfigurationPolicy().setContactsSharingEnabled(getB("enabled")));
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
