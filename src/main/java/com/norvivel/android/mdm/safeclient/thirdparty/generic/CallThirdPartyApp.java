/*
 * Carries out a remote third-party command by choosing a branch from the call's function name. One
 * branch sends a message to another app through ThirdPartyConnection and then polls shared
 * encrypted storage for the reply. Other branches queue a prompt in the user command list, start
 * or broadcast to a named component directly, or push or remove a VPN client configuration by
 * broadcast. Branches record their outcome on this Call with setSuccess or setFailure, and execute
 * returns this. The message branch depends on a fixed order: clear the reply key, send, then poll
 * that key for up to about ten seconds.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.main.RootHelper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KNOX;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class CallThirdPartyApp extends Call {
    private static final String TAG = Constants.TAG_PREFFIX + "PolicyManagement";
    /**
     * Suffix of the storage key "ThirdPartyCommand-" + this value, which holds the last VPN
     * configuration sent; the remove branch deletes the same key.
     */
    public static final String OPENCONNECT_CONFIG = "openconnect-config";

    public CallThirdPartyApp(Payload parent, JSONObject config, String tag, JSONObject parameters) {
        super(parent, config, tag, parameters);
    }

    @Override
    public Call execute() throws Exception {

        // This storage is where third-party replies land; the sendMessage branch polls it, and the
        // VPN branches write or delete the stored configuration in it.
        ThreadSafeEncryptedNoSQLStorage oThreadSafeStorage =
                getPayload().getWrapper().getDB();

        if (is("sendMessage")) {

            try {

                // The tag names the message for the receiver and also forms the reply key, so
                // source "x" makes the key "ThirdPartyCommand-x".
                String tag = "files2go";
                if (contains("source")) {
                    tag = getS("source");
                }

                final String id = "ThirdPartyCommand-" + tag;

                // A stale reply under this key is dropped before sending, so the poll can only see
                // an answer written after this send; without it an earlier reply would be read on
                // the first check.
                oThreadSafeStorage.remove(id);

                sendCommand(tag);

                waitForAnswer(oThreadSafeStorage, id);


            } catch (Exception e) {
                // Ordinary exceptions, including JSON errors from a malformed reply, get the
                // Exception tag; errors that are not Exceptions get SevereException.
                setFailure(Call.ErrorTag.Exception, e.getMessage());
                AppLog.w(TAG, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
                AppLog.w(TAG, e.getMessage());
            }
        } else if (isFunction("getMicrosoftAuthenticatorDeviceId")) {

            // The string round trip builds a separate JSONObject, so adding "type" leaves the
            // call's own parameters unchanged.
            JSONObject parameterCopy = new JSONObject(this.getParameters().toString());
            parameterCopy.put("type", Constants.PolicyType.GetMicrosoftAuthenticatorDeviceId.toString());

            MDMWrapper.getInstance()
                    .getDB()
                    .safePushAs(
                            Constants.Collections.PolicyUserCommandsList.toString(),
                            getS("key"),
                            parameterCopy.toString(),
                            0
                    );

            PolicyHelper.notifyUser();

            // Success here only means the command was queued and the user notified, not that the
            // user acted on it.
            setSuccess(null);

        } else if (isFunction("askUserToExecuteService")) {
            AppLog.i(TAG, "Waiting before sending the command...");

            // deliver the message to an app
            // {"function":"askUserToExecuteService","packageName":"com.norvivel.mtd.android","className":"com.norvivel.mobile.android.mtd.services.commands.ExecuteService","action":"com.norvivel.mdm.services.action.ExecuteCommand","field":"payload","payload":{},"policyName":"MTD InTune test ","key":"abcd"}

            JSONObject parameterCopy = new JSONObject(this.getParameters().toString());
            parameterCopy.put("type", Constants.PolicyType.ExecuteService.toString());


            // In silent mode the target component is started at once and nothing is queued;
            // otherwise the copy is queued for the user as in the other prompt branches.
            if (this.getB("silent")) {
                // The optional app start is best effort: a failure is logged and the intent is
                // still sent, and the one-second pause gives the started app time to come up
                // first.
                if (getB("startApp") && KNOX.isSamsungDevice()) {
                    // Do we need to first start the app
                    try {
                        KNOX3.enterprise().getApplicationPolicy().startApp(
                                getS("packageName"),
                                null
                        );

                        Thread.sleep(1000);
                    } catch (Throwable e) {
                        AppLog.e(TAG, e.getMessage());
                    }
                }

                // grant permissions
                final ComponentName adminComponentName =
                        new ComponentName(this.getContext(), MDMDeviceAdminReceiver.class);
                DevicePolicyManager
                        mDPM = (DevicePolicyManager) this.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

                // setPermissionGrantState only works when the admin component is device or profile
                // owner, otherwise it throws SecurityException; that exception is not caught here
                // and leaves execute.
                mDPM.setPermissionGrantState(adminComponentName, this.getS("packageName"),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

                Intent registerNewKeysIntent = new Intent();
                registerNewKeysIntent.setComponent(new ComponentName(
                        this.getS("packageName"),
                        this.getS("className")
                ));
                registerNewKeysIntent.setAction(this.getS("action"));

                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a context
                // that may not be an Activity.
                registerNewKeysIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The payload object is sent as Base64 with flags 0 (DEFAULT, which wraps lines
                // and ends with a newline); an empty payload "{}" becomes "e30=" plus a newline. A
                // missing "payload" makes getJSONObject throw.
                registerNewKeysIntent.putExtra(
                        this.getS("field"),
                        new String(
                                Base64.encode(getParameters().getJSONObject("payload").toString().getBytes(StandardCharsets.UTF_8), 0),
                                StandardCharsets.UTF_8
                        )
                );

                this.getContext().startActivity(registerNewKeysIntent);

            } else {

                MDMWrapper.getInstance()
                        .getDB()
                        .safePushAs(
                                Constants.Collections.PolicyUserCommandsList.toString(),
                                getS("key"),
                                parameterCopy.toString(),
                                0
                        );

                PolicyHelper.notifyUser();
            }
            setSuccess(null);

        } else if (isFunction("askUserToLaunchIntent")) {

            JSONObject parameterCopy = new JSONObject(this.getParameters().toString());
            parameterCopy.put("type", Constants.PolicyType.ExecuteIntent.toString());


            MDMWrapper.getInstance()
                    .getDB()
                    .safePushAs(
                            Constants.Collections.PolicyUserCommandsList.toString(),
                            getS("key"),
                            parameterCopy.toString(),
                            0
                    );

            PolicyHelper.notifyUser();

            setSuccess(null);
        } else if (isFunction("executeService")) { // direct broadcast of the intent
            // Unlike the silent branch, this one really pauses, then sends the payload as plain
            // JSON text (not Base64) in a broadcast aimed at the named component.
            AppLog.i(TAG, "Waiting before sending the command...");
            Thread.sleep(1000);

            AppLog.i(TAG, "Sending the command...");

            Intent registerNewKeysIntent = new Intent();
            registerNewKeysIntent.setComponent(new ComponentName(
                    this.getS("packageName"),
                    this.getS("className")
            ));
            registerNewKeysIntent.setAction(this.getS("action"));
            registerNewKeysIntent.putExtra(
                    this.getS("field"),
                    getParameters().getJSONObject("payload").toString()
            );


            ApplicationContext.getContext().sendBroadcast(registerNewKeysIntent);

            AppLog.i(TAG, "Done...");
            setSuccess(null);
        } else if (is("removeOpenconnectVPNConfiguration")) {
            try {
                AppLog.i(TAG, "Removing VPN payload");
                // The stored configuration is deleted before the install check, so it is cleared
                // even when the client is absent and the result is NotFound.
                oThreadSafeStorage.remove("ThirdPartyCommand-" + CallThirdPartyApp.OPENCONNECT_CONFIG);

                if (RootHelper.isPackageInstalled("com.norvivel.openconnect", this.getContext())) {
                    final JSONObject json = new JSONObject();
                    json.put("command", "removeConfiguration");

                    String profileName = optS("profileName");
                    // A missing profileName falls back to "Default", matching what the send branch
                    // stores.
                    json.put("profileName", (profileName != null)?profileName:"Default");

                    // The client field carries this app's version string, URL-encoded.
                    json.put("client", URLEncoder.encode(ApplicationContext.getContext().getString(R.string.app_version)));

                    Intent intent = new Intent();
                    intent.setAction("com.norvivel.android.mdm.openconnect.client.REQUEST");
                    intent.putExtra("request", json.toString());
                    // setPackage limits delivery of the broadcast to the VPN client package alone.
                    intent.setPackage("com.norvivel.openconnect");

                    ApplicationContext.getContext().sendBroadcast(intent);

                    setSuccess(null);

                } else {
                    setFailure(ErrorTag.NotFound);
                }
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
                AppLog.w(TAG, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
                AppLog.w(TAG, e.getMessage());
            }

        } else if(isFunction("promptOpenApp")){
            // Builds a new object from three parameters instead of copying them all; the key is
            // the OpenApp type, "-" and the package name, so repeated prompts for one package
            // share a key.
            JSONObject serviceConfig = new JSONObject();

            serviceConfig.put("type", Constants.PolicyType.OpenApp.toString());

            serviceConfig.put("appName", getS("appTitle"));
            serviceConfig.put("packageName", getS("packageName"));
            serviceConfig.put("key",  Constants.PolicyType.OpenApp  + "-" + getS("packageName"));

            MDMWrapper.getInstance()
                    .getDB()
                    .safePushAs(
                            Constants.Collections.PolicyUserCommandsList.toString(),
                            serviceConfig.optString("key"),
                            serviceConfig.toString(),
                            0
                    );

            // Unlike the other queuing branches, this one calls clearPolicyTimer instead of
            // notifyUser.
            MDMWrapper.getInstance().clearPolicyTimer();
            setSuccess(null);

        } else if (is("sendOpenconnectVPNConfiguration")) {

            try {
                AppLog.i(TAG, "Sending VPN payload 1");
                // send the VPN payload
                // action: com.norvivel.android.mdm.openconnect.client.REQUEST
                // extra: request
                // Wait here until the client is installed

                for (int i = 0; i < 10; i += 1) {
                    if (RootHelper.isPackageInstalled("com.norvivel.openconnect", this.getContext())) {
                        AppLog.i(TAG, "Package is installed");
                        break;
                    } else {
                        AppLog.i(TAG, "Waiting 1 second");
                        Thread.sleep(1000);
                    }
                }

                // Checked again because the loop can end after its last sleep without having seen
                // the package.
                if (RootHelper.isPackageInstalled("com.norvivel.openconnect", this.getContext())) {
                    AppLog.i(TAG, "Package found");

                    final JSONObject json = new JSONObject();
                    json.put("command", "updateConfiguration");
                    json.put("url", getS("serverName"));

                    String profileName = optS("profileName");
                    json.put("profileName", (profileName != null)?profileName:"Default");

                    json.put("client", URLEncoder.encode(ApplicationContext.getContext().getString(R.string.app_version)));
                    json.put("packageName", "com.norvivel.openconnect");

                    // The configuration is stored before the broadcast so that
                    // removeOpenconnectVPNConfiguration can later delete it under the same key.
                    oThreadSafeStorage.setString("ThirdPartyCommand-" + OPENCONNECT_CONFIG, json.toString());
                    Intent intent = new Intent();
                    intent.setAction("com.norvivel.android.mdm.openconnect.client.REQUEST");
                    intent.putExtra("request", json.toString());
                    intent.setPackage("com.norvivel.openconnect");

                    ApplicationContext.getContext().sendBroadcast(intent);

                    setSuccess(null);
                    return this;
                } else {
                    AppLog.i(TAG, "package not found");
                    setFailure(ErrorTag.NotFound);
                    return this;
                }
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
                AppLog.w(TAG, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
                AppLog.w(TAG, e.getMessage());
            }



        } else {
            // Unknown function names also set error code 411005 on the enclosing payload.
            setFailure(Call.ErrorTag.UnknownFunction);
            getPayload().setErrorCode(411005);
        }

        return this;
    }

    /**
     * Opens the connection, waits a fixed two seconds before sending the encrypted payload with
     * the tag, and stops the connection in finally, so it is closed even when sending throws.
     */
    private void sendCommand(String tag) throws InterruptedException {
        ThirdPartyConnection connection =
                new ThirdPartyConnection(this.getContext(), getS("packageName"), getS("className"));

        connection.onStart();
        try {
            Thread.sleep(2000); // wait 2 seconds only
            connection.sendMessage(getS("encryptedPayload"), tag);
        } finally {
            connection.onStop();
        }
    }

    /**
     * Polls until about ten seconds after entry. Each pass sleeps one second before reading, so
     * the first read comes at about one second and roughly ten reads happen in all. The first
     * non-null reply goes to processAnswer; if none arrives, a Timeout failure is recorded.
     */
    private void waitForAnswer(
                       ThreadSafeEncryptedNoSQLStorage oThreadSafeStorage,
                       String id
    ) throws InterruptedException, JSONException {
        long lSecondsToWait = System.currentTimeMillis() + 10000;
        String statusMessage;

        do {

            Thread.sleep(1000);

            statusMessage = oThreadSafeStorage.getString(id, null);
            if (statusMessage != null) {
                processAnswer(statusMessage);
                return;
            }
        } while (System.currentTimeMillis() <= lSecondsToWait);

        setFailure(ErrorTag.Timeout, null);
        AppLog.w(TAG, "Timeout");
    }

    /**
     * The reply must be JSON with a "status" string, or getString throws. Only "success" in any
     * letter case counts as success; for example {"status":"SUCCESS","description":"ok"} gives
     * success "ok". Any other status is recorded as InvalidParameters with the description, which
     * may be null.
     */
    private void processAnswer(String message) throws JSONException {

        JSONObject status = new JSONObject(message);

        String overall = status.getString("status");
        String description = status.optString("description", null);

        if (overall.equalsIgnoreCase("success")) {
            setSuccess(description);
        } else {
            setFailure(Call.ErrorTag.InvalidParameters, description);
            AppLog.w(TAG, "Failure:" + description);
        }
    }
}
