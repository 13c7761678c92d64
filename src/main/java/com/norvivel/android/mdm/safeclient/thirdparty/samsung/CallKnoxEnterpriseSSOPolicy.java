/*
 * Answers every function name with a NoSuchMethodError failure. The constructor passes its
 * arguments to Call, but execute never reads them.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallKnoxEnterpriseSSOPolicy  extends Call {

    public CallKnoxEnterpriseSSOPolicy(
        Payload wrapper,
        JSONObject app_parameters,
        String function,
        JSONObject parameters
    ) {
        super(wrapper, app_parameters, function, parameters);
    }

    public Call execute() {
        this.setFailure(ErrorTag.NoSuchMethodError);
        return this;
    }
}
