package com.norvivel.android.mdm.safeclient.daemon;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.OnBootWorker;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.base.tools.WebServicesHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.ResetPasswordHelper;
import com.norvivel.android.mdm.safeclient.ui.JS;

import org.json.JSONObject;

/**
 * Fetches and applies the primary user's enrollment payload before a server connection, but only
 * when a primary token is stored. The payload is downloaded with a "secondary-user-login" request
 * only when none is cached or when process is true. The response's payload and
 * secondaryProfileMode are saved, and the boot worker is started with that mode. The payload's
 * createdAt is compared with the stored processed-at value, so each payload is applied once unless
 * force is set. Applying it may reset the device password and sets the profile name. Any error is
 * logged and swallowed.
 */
public class ManagedUserHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "MUH";

    public static void beforeConnection(boolean process, boolean force) {
        AppLog.i(TAG, "beforeConnection [BEGIN]");

        try {
            // check current security profile for an available primary user.
            String secondaryToken = MDMWrapper.loadString(ApplicationContext.getContext(), "PRIMARY_TOKEN");
            // Without a stored primary token there is nothing to fetch or apply.
            if (null == secondaryToken) {
                AppLog.i(TAG, "afterConnection [SKIP] - no primary user token");
                return;
            }

            AppLog.i(TAG, "afterConnection [CHECK] - primary token present");
            String primaryPayloadAppObject =
                    MDM.DB().getString(Constants.Keys.PrimaryUserPayload.name(), null);

            // process forces a new download even when a payload is already cached.
            if (null == primaryPayloadAppObject || process) {
                JSONObject post = new JSONObject();
                post.put("action", "secondary-user-login");
                JS.putS(post, "token", secondaryToken);
                JS.putS(post, "mode", "getEnrollment");

                JSONObject json = WebServicesHelper.postRaw(WebServicesHelper.getMobileServiceEndPoint(),
                        post,
                        WebServicesHelper.buildAuth());

                JSONObject response = JS.doc(json, "response");
                // save it for later.
                primaryPayloadAppObject = JS.parse(JS.s(response, "payload")).toString();
                MDM.DB().setString(Constants.Keys.PrimaryUserPayload.name(), primaryPayloadAppObject);

                MDM.DB().setString(Constants.Keys.SecondaryProfileMode.name(), JS.s(response, "secondaryProfileMode"));
                OnBootWorker.start(ApplicationContext.getContext(), JS.s(response, "secondaryProfileMode"));
            }

            JSONObject primaryPayloadAppObjectDoc = JS.parse(primaryPayloadAppObject);

            // when was the payload processed (if any)?
            long primaryUserPayloadProcessedAt =
                    MDM.DB().getLong(Constants.Keys.PrimaryUserPayloadProcessedAt.name(), 0);
            long primaryUserPayloadCreatedAt = JS.l(primaryPayloadAppObjectDoc, "createdAt");

            // For example, a stored value of 0 always applies. Stored 1000 with createdAt 1000
            // skips unless force is set, and createdAt 2000 applies.
            if ((primaryUserPayloadProcessedAt != 0) &&
                    (primaryUserPayloadCreatedAt == primaryUserPayloadProcessedAt) &&
                    !force) {
                AppLog.i(TAG, "Nothing to do. PrimaryUserPayloadProcessedAt=" + primaryUserPayloadProcessedAt + " PayloadCreatedAt:" + primaryUserPayloadCreatedAt);
            } else {
                // The marker is written before the password reset and the profile-name call. An
                // error in those steps still leaves this payload marked, so it is not retried
                // until createdAt changes or force is set.
                MDM.DB().putLong(Constants.Keys.PrimaryUserPayloadProcessedAt.name(), primaryUserPayloadCreatedAt);

                DevicePolicyManager manager = (DevicePolicyManager) ApplicationContext.getContext()
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName adminComponentName =
                        new ComponentName(ApplicationContext.getContext(), MDMDeviceAdminReceiver.class);

                final String payloadPassword = JS.s(primaryPayloadAppObjectDoc, "password");

                final String cfgCode = MDMWrapper.loadString(ApplicationContext.getContext(), "SEC_PROFILE_CFG_CODE");
                final String cfgPwd = MDMWrapper.loadString(ApplicationContext.getContext(), "SEC_PROFILE_CFG_PWD");

                AppLog.v(TAG, "cfg:" + cfgPwd);
                // cfgPwd selects the password source: "simple_code" uses the stored configuration
                // code, and "login_password" uses the payload's password. "empty" or any other
                // value leaves the password unchanged.
                if (StringHelper.equals(cfgPwd, "empty")) {
                    // do nothing for now.
                } else if (StringHelper.equals(cfgPwd,"simple_code")) {
                    ResetPasswordHelper.reset(cfgCode, 0, manager);
                } else if (StringHelper.equals(cfgPwd,"login_password")) {
                    ResetPasswordHelper.reset(payloadPassword, 0, manager);
                }
                // The profile name is set from the payload's username whenever the payload is
                // applied, whichever password branch ran.
                manager.setProfileName(adminComponentName, JS.s(primaryPayloadAppObjectDoc, "username"));
            }
            AppLog.i(TAG, "beforeConnection [END]");
        } catch (Throwable error) {
            AppLog.e(TAG, error.getMessage(), error);
        }
    }
}
