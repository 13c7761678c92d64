/*
 * Applies location settings through a Knox LocationPolicy. It chooses between the plain policy and
 * the KnoxCompatibilityLayer one in the same way as the other Knox calls, based on the payload's
 * transparency setting. Each branch passes the boolean result of the policy call to mustBeTrue. A
 * single catch records any Throwable as SevereException.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.location.LocationPolicy;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallLocationPolicy extends Call {

    public CallLocationPolicy(
            Payload wrapper,
            JSONObject app_parameters,
            String function,
            JSONObject parameters
    ) {
        super(wrapper, app_parameters, function, parameters);
    }

    public Call execute() {
        try {
            EnterpriseDeviceManager edm = KNOX3.enterprise();
            LocationPolicy locationPolicy = edm.getLocationPolicy();
            if (((SafePayload)getPayload()).getTransparency().isUseKnox(this)) {
                locationPolicy = KnoxCompatibilityLayer.getLocationPolicy(locationPolicy, getContext());
            }

            if (is("setGPSStateChangeAllowed")) {
                mustBeTrue(locationPolicy.setGPSStateChangeAllowed(getB("enable")));
            } else if (is("setLocationProviderState")) {
                final String LOCATION_PROVIDER = getS("provider");
                mustBeTrue(locationPolicy.setLocationProviderState(LOCATION_PROVIDER, getB("enable")));
            } else if (is("startGPS")) {
                mustBeTrue(locationPolicy.startGPS(getB("enable")));
            } else if (is("showProviders")) {
                // Logs each provider name, then calls startGPS with "enable" exactly as the
                // startGPS branch does.
                for (String provider : locationPolicy.getAllLocationProviders()) {
                    AppLog.i(TAG, "location provider:" + provider);
                }
                mustBeTrue(locationPolicy.startGPS(getB("enable")));
            }
        } catch (Throwable th) {
            // toString includes the throwable's class name, unlike the getMessage text used by the
            // other Knox calls.
            setFailure(ErrorTag.SevereException, th.toString());
        }

        return this;
    }
}
