/*
 * execute answers every function with UnknownFunction and error code 411005, and makes no Knox
 * call.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallLogManager extends Call {

    public CallLogManager(
            Payload wrapper,
            JSONObject app_parameters,
            String function,
            JSONObject parameters
    ) {
        super(wrapper, app_parameters, function, parameters);
    }

    public Call execute() {
        setFailure(ErrorTag.UnknownFunction);
        getPayload().setErrorCode(411005);
        return this;
    }

    /**
     * Returns 0 whatever fun and enable are.
     */
    private int enableOrDisable(int fun, boolean enable) {
        return 0;
    }
}
