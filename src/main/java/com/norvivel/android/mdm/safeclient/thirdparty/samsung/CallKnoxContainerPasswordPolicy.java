package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.ComponentName;

import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

/**
 * Password rules of the Knox container. A password change is not forced at once: the
 * ChangeKnoxPassword flag is set and the change is asked for when the flags are processed.
 */
public class CallKnoxContainerPasswordPolicy extends Call {

    public CallKnoxContainerPasswordPolicy(Payload payload, JSONObject result, String function, JSONObject parameters) {
        super(payload, result, function, parameters);
    }

    /**
     * Takes the ChangeKnoxPassword flag; when it was set, asks for a new container password if
     * the current one no longer meets the rules.
     */
    public static boolean processFlag(MDMWrapper wrapper) {
        if (!wrapper.pickFlag(Constants.Flags.ChangeKnoxPassword)) {
            return false;
        }
        KnoxCompatibilityLayer.defineNewPassword(wrapper.getAppContext());
        return true;
    }

    @Override
    public Call execute() {
        try {
            PasswordPolicy policy = KNOX3.getContainerPasswordPolicy();
            ComponentName admin = MDMDeviceAdminReceiver.getComponentName(getContext());
            if (is("enforcePwdChange")) {
                getPayload().getWrapper().setFlag(Constants.Flags.ChangeKnoxPassword.toString());
            } else if (is("setPasswordExpires")) {
                policy.setPasswordExpires(admin, getI("value"));
            } else if (is("setPasswordHistory")) {
                policy.setPasswordHistory(admin, getI("value"));
            } else if (is("setMinPasswordComplexChars")) {
                policy.setMinPasswordComplexChars(admin, getI("value"));
            } else if (is("setMaximumFailedPasswordsForDeviceDisable")) {
                policy.setMaximumFailedPasswordsForDeviceDisable(getI("value"));
            } else if (is("setForbiddenStrings")) {
                mustBeTrue(policy.setForbiddenStrings(getStringArray("strings")));
            } else if (is("setPasswordMinimumLength")) {
                KNOX3.container().getBasePasswordPolicy().setPasswordMinimumLength(admin, getI("value"));
            } else if (is("setPasswordQuality")) {
                KNOX3.container().getBasePasswordPolicy().setPasswordQuality(admin, getI("value"));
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
