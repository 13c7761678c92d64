/*
 * Runs password policy commands on the Knox PasswordPolicy.
 * SafeCompatibilityLayer.checkFingerprint sees the call first, and when it returns true, execute
 * returns without dispatching. Otherwise the function name picks a branch, and most branches pass
 * the policy result to mustBeTrue. Names matching no branch get UnknownFunction with error code
 * 411005. Outside one enforcePwdChange branch there is no try, so exceptions propagate to the
 * caller.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.ComponentName;
import android.util.Log;

import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallPasswordPolicy extends Call {

    public CallPasswordPolicy(
            Payload wrapper,
            JSONObject app_parameters,
            String function,
            JSONObject parameters
    ) {
        super(wrapper, app_parameters, function, parameters);
    }

    public Call execute() {
        PasswordPolicy policy = KNOX3.enterprise().getPasswordPolicy();

        if (SafeCompatibilityLayer.checkFingerprint(policy, this)) {
            return this;
        }

        if (is("reboot")) {
            // Sets only the REBOOT_FLAG flag through MDMWrapper. No policy method is called.
            MDMWrapper.setFlag("REBOOT_FLAG", getContext());
        } else if (is("setScreenLockPatternVisibilityEnabled")) {
            mustBeTrue(policy.setScreenLockPatternVisibilityEnabled(getB("enable")));
        } else if (is("setForbiddenStrings")) {
            mustBeTrue(policy.setForbiddenStrings(getStringArray("strings")));
        } else if (is("setPasswordChangeTimeout")) {
            mustBeTrue(policy.setPasswordChangeTimeout(getI("timeout")));
        } else if (is("enforcePwdChange")) {
            mustBeTrue(policy.enforcePwdChange());
        } else if (is("getPasswordChangeTimeout")) {
            // The timeout is returned as a decimal string.
            setSuccess("" + policy.getPasswordChangeTimeout());
        } else if (is("getPasswordExpires")) {
            // The expiry is queried for this app's admin component, MDMDeviceAdminReceiver.
            setSuccess("" + policy.getPasswordExpires(new ComponentName(this.getContext(), MDMDeviceAdminReceiver.class)));
        } else if (is("setPasswordExpires")) {
            // Uses the same admin component as getPasswordExpires, with the number taken from
            // "value".
            policy.setPasswordExpires(new ComponentName(this.getContext(), MDMDeviceAdminReceiver.class), getI("value"));
        } else if (is("enforcePwdChange")) {
            try {
                mustBeTrue(policy.enforcePwdChange());
            } catch (Exception ex) {
                Log.d(TAG, "### Autolock Exception: " + ex.getMessage());
            }
        } else {
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(411005);
        }

        return this;
    }
}
