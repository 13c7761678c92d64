package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.WifiProfileHelper;

import org.json.JSONObject;

/**
 * The "ConnectivityPolicy" package of a generic document: Wi-Fi networks through the platform
 * (see WifiProfileHelper). An unknown function fails with UnknownFunction and 411005.
 */
public class CallConnectivityPolicy extends Call {

    private static final String TAG = Constants.TAG_PREFFIX + "CNP";

    public CallConnectivityPolicy(Payload payload, JSONObject command, String function, JSONObject parameters) {
        super(payload, command, function, parameters);
    }

    @Override
    public Call execute() throws Exception {
        AppLog.i(TAG, "Running:" + getFunction());
        if (isFunction("setWifiProfile")) {
            return WifiProfileHelper.add(this);
        } else if (isFunction("removeNetworkConfiguration")) {
            return WifiProfileHelper.remove(this);
        }
        setFailure(ErrorTag.UnknownFunction);
        getPayload().setErrorCode(411005);
        return this;
    }
}
