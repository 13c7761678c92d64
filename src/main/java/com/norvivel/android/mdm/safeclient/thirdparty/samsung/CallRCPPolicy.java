/*
 * Forwards the single named request setAllowChangeDataSyncPolicy to the Knox container RCPPolicy
 * from KNOX3.container() and reports the boolean result through mustBeTrue. Any other name fails
 * with UnknownFunction and error code 411005.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.container.RCPPolicy;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import java.util.ArrayList;

import org.json.JSONObject;

public class CallRCPPolicy extends Call {
    public CallRCPPolicy(Payload payload, JSONObject addressBag, String functionName, JSONObject parameters) {
        super(payload, addressBag, functionName, parameters);
    }
    @Override
    public Call execute() {
        RCPPolicy policy = KNOX3.container().getRCPPolicy();
        if (is("setAllowChangeDataSyncPolicy")) {
            // The "appNames" key is read as one string and wrapped in a one-element list below, so
            // each request covers exactly one app. For example, appNames "mail" becomes the list
            // [mail].
            String appName = getS("appNames");
            String syncProperty = getS("syncProperty");
            boolean value = getB("value");
            ArrayList<String> appNames = new ArrayList<String>();
            appNames.add(appName);
            mustBeTrue(policy.setAllowChangeDataSyncPolicy(
                    appNames,
                    syncProperty,
                    value
            ));
        } else {
            setFailure(Call.ErrorTag.UnknownFunction);
            getPayload().setErrorCode(411005);
        }
        return this;
    }
}
