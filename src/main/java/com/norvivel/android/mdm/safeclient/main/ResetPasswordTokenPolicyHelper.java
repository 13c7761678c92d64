/*
 * Manages the reset-password token for the device policy manager, keeping the token (as Base64)
 * and the last applied token policy in encrypted storage. process applies a policy named by the
 * server: Legacy generates a random token, UseParameter installs the token it is given, and
 * ManagedByServer only records the policy. The getters fall back to running process with Legacy
 * when no token is stored. clear removes the token, policy and timestamp keys, so the next process
 * call applies its policy again.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.Base64;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.base.tools.WaitForPhoneConfirmation;
import com.norvivel.android.mdm.safeclient.base.tools.WarningHelper;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.enterprise.PasswordChange;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;

import java.io.IOException;

public class ResetPasswordTokenPolicyHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "RPT";

    /**
     * If process stores no token, the empty-string default is what gets passed to decode.
     */
    public static byte[] getToken() throws IOException {
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();

        String token = db.getString(Constants.Keys.ResetPasswordToken.name(), null);

        if (token == null) {
            process(db, Policy.Legacy.name(), null);
            token = db.getString(Constants.Keys.ResetPasswordToken.name(), "");
        }

        return Base64.decode(token);
    }

    /**
     * Uses the same fallback as getToken but returns the stored Base64 text, which is an empty
     * string when process stored none.
     */
    public static String getBase64Token() {
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();

        String token = db.getString(Constants.Keys.ResetPasswordToken.name(), null);

        if (token == null) {
            process(db, Policy.Legacy.name(), null);
            token = db.getString(Constants.Keys.ResetPasswordToken.name(), "");
        }

        return token;

    }

    /**
     * Adds nothing when no policy is recorded; errors are only logged.
     */
    public static void report(HTTPURLParameter u) {
        try {
            ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
            String policy = db.getString(Constants.Keys.ResetPasswordTokenPolicy.name(), null);
            if (!StringHelper.isEmpty(policy)) {
                u.addParameter("reset_password_token_policy", policy);
            }
        } catch (Throwable anyError) {
            AppLog.w(TAG, anyError.getMessage(), anyError);
        }
    }

    public static void process(ThreadSafeEncryptedNoSQLStorage db, String lastPolicyFromServer, String token) {

        // On API 28 and later, devices for which AFWHelper.isNormalDevice returns true leave the
        // method here, before the try, so even the timestamp in finally is not written.
        if (Build.VERSION.SDK_INT >= 28 && AFWHelper.isNormalDevice(ApplicationContext.getContext())) {
            return;
        }
        try {

            Policy policy = Policy.Legacy;
            // An empty name falls back to Legacy, and so does an unknown name, which is also
            // passed to WarningHelper.forTheRecord.
            if (!StringHelper.isEmpty(lastPolicyFromServer)) {
                try {
                    policy = Policy.valueOf(lastPolicyFromServer);
                } catch (Throwable anyError) {
                    WarningHelper.forTheRecord(anyError);
                }
            }

            String lastAppliedPolicy = db.getString(Constants.Keys.ResetPasswordTokenPolicy.name(), "");
            // Re-applying the policy already recorded only updates the timestamp in finally, so a
            // Legacy token is not regenerated on every call.
            if (StringHelper.equals(lastAppliedPolicy, policy.name())) {
                return;
            }

            // The policy and its token are recorded only once the token is registered, so if
            // registering fails, a later call with the same policy tries again.
            DevicePolicyManager dpm = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName name = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
            switch (policy) {
                case Legacy:
                    AppLog.i(TAG, "Generating token");
                    // The token registered is the bytes of 64 random hex characters, and the
                    // stored value is their Base64 encoding, so getToken decodes back to the same
                    // bytes.
                    String randomString = WaitForPhoneConfirmation.getRandomHexString(64);
                    String newTokenB64 = Base64.encodeBytes(randomString.getBytes());
                    PasswordChange.saveResetPasswordToken(dpm, name, randomString.getBytes());
                    db.setString(Constants.Keys.ResetPasswordToken.name(), newTokenB64);
                    break;
                case UseParameter:
                    AppLog.i(TAG, "Using received token");
                    // If decoding or registering throws, both writes below are skipped, so the
                    // previous token and policy stay stored.
                    PasswordChange.saveResetPasswordToken(dpm, name, Base64.decode(token));
                    db.setString(Constants.Keys.ResetPasswordToken.name(), token);
                    break;
                // Nothing is registered or stored here, so any earlier token stays in storage and
                // only the policy name is recorded.
                case ManagedByServer:
                    break;
            }
            db.setString(Constants.Keys.ResetPasswordTokenPolicy.name(), policy.name());


        } catch (Throwable anyError) {
            AppLog.w(TAG, anyError.getMessage(), anyError);
        } finally {
            // Runs after success, after the unchanged-policy return and after failure, recording
            // when the last attempt happened.
            db.setLong(Constants.Keys.ResetPasswordTokenPolicyAt.name(), System.currentTimeMillis());
        }
    }

    /**
     * valueOf matches the server's string against these names exactly, including case.
     */
    public enum Policy {
        Legacy,
        UseParameter,
        ManagedByServer
    }

    /**
     * Removing the policy key makes the next process call apply even the same policy again.
     */
    public static void clear() {
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        db.remove(Constants.Keys.ResetPasswordToken.name());
        db.remove(Constants.Keys.ResetPasswordTokenPolicy.name());
        db.remove(Constants.Keys.ResetPasswordTokenPolicyAt.name());

    }
}
