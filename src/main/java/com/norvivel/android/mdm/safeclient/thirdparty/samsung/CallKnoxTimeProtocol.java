/*
 * Applies NTP client settings through a Knox DateTimePolicy. execute first picks the policy: the
 * one from EnterpriseDeviceManager, or the one KnoxCompatibilityLayer returns when the payload's
 * transparency setting says Knox is used for this call. Only "updateServer" does anything. It
 * builds an NtpInfo from six parameters and passes the result of setNtpInfo to mustBeTrue.
 * Exceptions become failures on the call.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.datetime.NtpInfo;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallKnoxTimeProtocol extends Call {

    public CallKnoxTimeProtocol(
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

            DateTimePolicy ntpPolicy = edm.getDateTimePolicy();
            // The cast requires the payload to be a SafePayload. Any other type throws
            // ClassCastException, which the catch below records as a failure.
            if (((SafePayload) getPayload()).getTransparency().isUseKnox(this)) {
                ntpPolicy = KnoxCompatibilityLayer.getDateTimePolicy(edm.getDateTimePolicy(),getContext());
            }
            // could be either EnterpriseDeviceManager.getDateTimePolicy()
            // or KnoxCompatibilityLayer.getDateTimePolicy(edm.getDateTimePolicy(),getContext());

            if (is("updateServer")) {
                    // All fields are filled before the single setNtpInfo call, so the policy
                    // receives the complete settings at once.
                    NtpInfo ntp = new NtpInfo(this.getContext());
                ntp.setServer(getS("server"));
                ntp.setTimeout(getI("timeout"));
                ntp.setMaxAttempts(getI("maxAttempts"));
                ntp.setPollingInterval(getI("pollingInterval"));
                ntp.setPollingIntervalShorter(getI("pollingIntervalShorter"));
                ntp.setTimeErrorThreshold(getI("timeErrorThreshold"));
                mustBeTrue(ntpPolicy.setNtpInfo(ntp));
            }
        } catch (Exception ex1) {
            this.setFailure(ErrorTag.Exception, ex1.getMessage());
        } catch (Throwable ex2) {
            this.setFailure(ErrorTag.SevereException, ex2.getMessage());
        }
        return this;
    }
}
