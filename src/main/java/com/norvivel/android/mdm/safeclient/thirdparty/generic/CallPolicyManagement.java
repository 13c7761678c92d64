/*
 * Runs one policy-management command received from the server. execute compares the function name
 * against a fixed chain of names and runs the first matching branch. A branch may write or remove
 * keys in the encrypted storage, set global flags, call Android services such as
 * DevicePolicyManager, PackageManager, NotificationManager and KeyChain, or hand off to a helper
 * class. It then records success or failure on this call and returns it. Some pairs of commands
 * share a storage key, one writing it and the other removing it: local operations, the application
 * reset list and the profile policy. The static parseTarget maps a target name to an install
 * target, and resetPendingInstallations queues failure replies for installation records waiting
 * for verification.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.KeyChain;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.logger.Forensic;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.daemon.LocalOperations;
import com.norvivel.android.mdm.safeclient.filecommands.DelayedInstallationHelper;
import com.norvivel.android.mdm.safeclient.main.Features;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.scep.ScepClient;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdmin;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.MainThreadExecutor;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KNOX;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.ui.DefaultActivity;
import com.norvivel.android.mdm.safeclient.ui.JS;
import com.norvivel.android.mdm.safeclient.ui.Splash;
import com.norvivel.android.mdm.safeclient.ui.preferences.NotificationHelper;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallPolicyManagement extends Call {

    private static final String TARGET = "target";
    private static final String DEVICE = "device";
    private static final String TAG = Constants.TAG_PREFFIX + "PolicyManagement";
    /**
     * Lowercase alias that parseTarget accepts, with any letter case, as another name for the Knox
     * container target.
     */
    private static final String KNOX_2 = "knox";

    public CallPolicyManagement(Payload payload, JSONObject command, String function, JSONObject parameters) {
        super(payload, command, function, parameters);
    }

    /**
     * Case-insensitive match: "knox", "KNOX" or the text of KnoxContainer.toString() give
     * KnoxContainer, and any other value, including an empty string, gives Device. A null target
     * throws NullPointerException at the first equalsIgnoreCase.
     */
    public static DelayedInstallationHelper.Target parseTarget(String target) {
        if (target.equalsIgnoreCase(KNOX_2)) {
            return DelayedInstallationHelper.Target.KnoxContainer;
        }
        if (target.equalsIgnoreCase(DelayedInstallationHelper.Target.KnoxContainer.toString())) {
            return DelayedInstallationHelper.Target.KnoxContainer;
        }
        return DelayedInstallationHelper.Target.Device;
    }


    /**
     * Saves the whole policy JSON, as a string, under the CreateProfilePolicy key of the singleton
     * encrypted storage, replacing any earlier value.
     */
    private static void setProfilePolicy(JSONObject policy) {
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        db.setString(Constants.Keys.CreateProfilePolicy.toString(), policy.toString());
    }

    @Override
    public Call execute() throws Exception {

        getPayload().getWrapper().getDB();

        AppLog.i(TAG, "Running:" + getFunction());

        // Never matches, as the name contains the current time
        if (is("this is impossible" + System.currentTimeMillis())) {
            Features.VERBOSE_WRITE_DEVICE_CONFIGURATION = false;
            Release.PINNING_CERTIFICATE = new String[]{};
            Release.VERBOSE = false;
            Release.SDK_INT = 222;
            Release.CHECK_PINNING_CERTIFICATES = true;
            Release.MDM_POST_PARAMTER_ID = "7p1";
            Release.LOG_PREGIX = "7P1";
        } else if (isFunction("clearAsync")) {

            // Clears the queued token, its expiration and the queued async response held by the
            // wrapper singleton, in that order, and reports success with no result value.
            MDMWrapper.getInstance().setQueuedToken(null);
            MDMWrapper.getInstance().setQueuedTokenExpiration(0);
            MDMWrapper.getInstance().setQueuedAsyncResponse(0);
            setSuccess(null);
            Log.w(TAG, "Async done");
            AppLog.w(TAG, "Async response was cleared");
            return this;
        } else if (isFunction("clearBackupAndRestore")) {
            PolicyHelper.setPolicy(Constants.PolicyType.BackupAndRestore, false);
        } else if (isFunction("setLocalOperations")) {
            // Saves the full parameters object as a JSON string, so a later setLocalOperations
            // replaces the previous set. clearLocalOperations removes the same key.
            MDM.DB().setString(Constants.Keys.LocalOperations.name(), getParameters().toString());
            setSuccess(null);
            return this;

        } else if (isFunction("executeLocalOperations")) {
            LocalOperations.run();
            setSuccess(null);
            return this;
        } else if (isFunction("clearLocalOperations")) {
            MDM.DB().remove(Constants.Keys.LocalOperations.name());
            setSuccess(null);
            return this;
        } else if (isFunction("resetApplications")) {
            // Each entry in appList needs a packageName. Entries with an empty one are logged and
            // skipped.
            DevicePolicyManager dpm = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName component = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
            JSONArray list = JS.array(getParameters(), "appList");
            for (int i = 0; i < JS.count(list); i++) {
                JSONObject one = JS.child(list, i);
                String packageName = JS.s(one, "packageName");
                AppLog.i(TAG, "Resetting " + one + " " + packageName);
                if (!StringHelper.isEmpty(packageName)) {
                    // clearApplicationUserData exists only from API 28. On older releases the loop
                    // only logs, and the command still reports success.
                    if (Build.VERSION.SDK_INT >= 28) {
                        // The clear runs asynchronously. Its result reaches the callback on the
                        // main thread and is only logged, so setSuccess below runs before the
                        // clears finish and does not reflect their outcome.
                        dpm.clearApplicationUserData(component, packageName, new MainThreadExecutor(), (packageName1, succeeded) -> {
                            AppLog.i(TAG, "Result clear app list:" + packageName1 + ":" + succeeded);
                        });

                    }
                }
            }
            setSuccess(null);
            return this;
        } else if (isFunction("onSecondaryUserSwitch")) {
            // The parameters are saved as a JSON string under ApplicationResetList.
            // clearSecondaryUserSwitch removes this same key.
            MDM.DB().setString(Constants.Keys.ApplicationResetList.name(), getParameters().toString());
            setSuccess(null);
            return this;
        } else if (isFunction("triggerApplicationReset")) {
            ApplicationReset.trigger("--");
            setSuccess(null);
            return this;
        } else if (isFunction("clearSecondaryUserSwitch")) {
            MDM.DB().remove(Constants.Keys.ApplicationResetList.name());
            setSuccess(null);
            return this;
        } else if (isFunction("clearPendingPolicies")) {
            AppLog.i(TAG, "Reseting pending installations");
            // Pending installations are answered first. Each waiting verifier record gets a
            // failure reply queued, and only then are the application policies and then all
            // policies cleared.
            resetPendingInstallations();
            AppLog.i(TAG, "Clear app application policies");
            PolicyHelper.clearApplicationPolicy(this.getPayload().getWrapper());


            PolicyHelper.clear(this.getPayload().getWrapper());
            setSuccess(null);
            return this;
        }
        else if (isFunction("showNotification")) {
            final String title = (getS("title"));
            final String ticker = (getS("ticker"));
            // Uses the fixed id 50001. Tapping the notification opens DefaultActivity.
            MDMWrapper.getInstance().openGenericNotification(title, ticker, 50001, false, DefaultActivity.class);
            setSuccess(null);
        } else if (isFunction("sendAppHash")) {
            // Assigns a static field, so the setting lasts only for the life of the process.
            // Nothing here persists it.
            Features.SEND_APP_HASH = getB("enabled");
            setSuccess(null);
            return this;
        } else if (isFunction("setAuditLog")) {
            AuditLogPolicy.configure(this);
            setSuccess(null);
            return this;
        } else if (isFunction("sendBroadcastIntent")) {
            Intent intent = new Intent();
            intent.setAction(getS("action"));
            // The payload field must be a JSON object. If it is missing or not an object,
            // getJSONObject throws JSONException and the broadcast is not sent. The object goes
            // out as a string extra under the name given in field.
            intent.putExtra(getS("field"), this.getParameters().getJSONObject("payload").toString());
            // The intent names only an action, with no package or component. Any receiver
            // registered for that action may get it, subject to the platform's limits on implicit
            // broadcasts.
            ApplicationContext.getContext().sendBroadcast(intent);
            setSuccess(null);
            return this;
        } else if (isFunction("sendBroadcastBasic")) {
            Intent intent = new Intent();
            intent.setAction(getS("action"));
            // Sends a single string extra, named by field and taken from value.
            intent.putExtra(getS("field"), getS("value"));
            ApplicationContext.getContext().sendBroadcast(intent);
            setSuccess(null);
            return this;
        } else if (isFunction("setMultiUserPolicy")) {
            MultiuserPolicy.setCurrentPolicy(getParameters());
            setSuccess(null);
            return this;
        } else if (isFunction("connectionChangePolicy")) {
            // The new policy is stored before onChange runs, so an immediate apply (applyNow true)
            // acts after the policy has been replaced.
            ConnectionChangePolicy.setCurrentPolicy(getParameters());
            if (getB("applyNow")) {
                ConnectionChangePolicy.onChange(getPayload().getContext());
            }
            setSuccess(null);
            return this;
        } else if (isFunction("removeConnectionChangePolicy")) {
            ConnectionChangePolicy.removePolicy(this.getPayload().getWrapper().getAppContext());
            setSuccess(null);
            return this;
        }

        else if (isFunction("importVCard")) {

            ImportVCard.execute(this);

            return this;
        }

        else if (isFunction("toast")) {
            NotificationManager cate = (NotificationManager) getPayload().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The message is set as the content text. NotificationHelper.prepare runs on the
            // builder before build, so its changes are part of the notification that is built.
            NotificationCompat.Builder b = new NotificationCompat.Builder(getPayload().getContext())
                    .setContentText(getS("message"))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification_icon);
            NotificationHelper.prepare(b);
            Notification catec = b.build();
            catec.flags |= Notification.FLAG_AUTO_CANCEL;
            // Fixed id 96, so a new toast replaces an earlier one that is still showing instead of
            // stacking.
            cate.notify(96, catec);
            setSuccess(null);
        } else if (isFunction("openIntent")) {
            // Builds a user-command record from the parameters. Missing fields are fetched through
            // getS, whatever that returns for them.
            JSONObject policyCommand = new JSONObject();
            policyCommand.put("type", Constants.PolicyType.OpenIntent.toString());
            policyCommand.put("buttonText", getS("buttonText"));
            policyCommand.put("packageName", getS("packageName"));
            policyCommand.put("filePath", getS("filePath"));
            policyCommand.put("fileType", getS("fileType"));
            policyCommand.put("title", getS("title"));
            // The key joins the OpenIntent type text and the package name with a dash. For package
            // com.example.viewer it is that type text followed by "-com.example.viewer", so the
            // key depends only on the package.
            policyCommand.put("key",
                    Constants.PolicyType.OpenIntent + "-" + getS("packageName"));

            MDMWrapper.getInstance().getDB().safePushAs(Constants.Collections.PolicyUserCommandsList.toString(),
                    policyCommand.optString("key"), policyCommand.toString(), 0);
            // Called after the record is pushed into PolicyUserCommandsList.
            MDMWrapper.getInstance().clearPolicyTimer();
            setSuccess(null);
        }
        else if (isFunction("showAppIcon")) {
            final PackageManager pm = getPayload().getContext().getPackageManager();
            // Enables or disables the Splash component, the app's launcher entry. DONT_KILL_APP
            // keeps the running process alive while the component state changes. This branch sets
            // no success or failure itself.
            final ComponentName componentName = new ComponentName(getPayload().getContext(), Splash.class);
            if (getB("enabled")) {
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } else {
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
            return this;
        }
        else if (isFunction("uploadForensicLog")) {
            Forensic.upload(this);
            return this;
        } else if (is("StopUserMustIdentify")) {
            // Saves the parameters and then removes the CreateProfilePolicy key, so no stored
            // profile policy remains. The CREATE_PROFILE flag is turned off before success is
            // recorded and a connection is forced with source OnStopUserIdentify.
            setProfilePolicy(getParameters());
            ThreadSafeEncryptedNoSQLStorage.getInstance().remove(Constants.Keys.CreateProfilePolicy.toString());
            PolicyHelper.setPolicy(Constants.PolicyType.CREATE_PROFILE, false);
            setSuccess(null);
            MDMWrapper.forceConnection(getContext(), PeriodicScheduler.Source.OnStopUserIdentify, false);
            return this;
        } else if (is("userMustIdentifyClient")) {
            // The parameters are stored before the CREATE_PROFILE flag is raised. The result value
            // PROFILE_USER_MUST_IDENTIFY is returned to the server as the success result.
            setProfilePolicy(getParameters());

            PolicyHelper.setPolicy(Constants.PolicyType.CREATE_PROFILE, true);

            setSuccess("PROFILE_USER_MUST_IDENTIFY");
            return this;
        } else if (is("enrollUserCertificate")) {
            AppLog.i(TAG, "Start enroll certificate");
            try {
                // SCEP enrollment returns the certificate and key as PKCS#12 bytes. The system
                // KeyChain install screen then takes them and asks the user to confirm the
                // install.
                byte pkcs12[] = ScepClient.enrollCerificate(getParameters());
                Intent installIntent = KeyChain.createInstallIntent();
                installIntent.putExtra(KeyChain.EXTRA_PKCS12, pkcs12);
                // NEW_TASK is required because startActivity is called from a context that is not
                // an Activity.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(installIntent);
            } catch (Exception e) {
                // Any failure in enrollment or in starting the install screen sets error code
                // 411002 and a failure carrying the exception text.
                getPayload().setErrorCode(411002);
                setFailure(ErrorTag.Exception, e.toString());
            }
            return this;
        } else {
            // A function name that matches no branch ends here with an UnknownFunction failure and
            // error code 411005.
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(411005);
        }
        return this;
    }

    private boolean getDeletePolicy() {
        final String version = getPayload().getWrapper().getServerVersion();
        return (version == null || (version != null && !version.startsWith("5")));
    }

    private void removeSafeAndDeviceAutolockPolicy(ThreadSafeEncryptedNoSQLStorage db) throws Exception {
        AppLog.i(TAG, "removeSafeAndDeviceAutolockPolicy");
        Context context = getPayload().getWrapper().getAppContext();
        MDMDeviceAdmin admin = new MDMDeviceAdmin(context);
        admin.setMaximumTimeToLock(0);
        admin.setMaximumFailedPasswordsForWipe(0);

        try {
            admin.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        } catch (Throwable ste) {
            AppLog.w(TAG, "Fail:");
        }
        try {
            admin.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
        } catch (Throwable ste) {
            AppLog.w(TAG, "Fail:");
        }

        try {
            admin.setPasswordMinimumLength(0);
        } catch (Throwable e) {
            AppLog.w(TAG, "Fail:setPasswordMinimumLength");
        }
        try {
            admin.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
        } catch (Throwable ste) {
            AppLog.w(TAG, "Fail:");
        }

        try {
            admin.setPasswordMinimumLowerCase(0);
        } catch (Throwable e) {
            AppLog.w(TAG, "Fail:setPasswordMinimumLowerCase");
        }
        try {
            admin.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
        } catch (Throwable ste) {
            AppLog.w(TAG, "Fail:");
        }

        try {
            admin.setPasswordMinimumUpperCase(0);
        } catch (Throwable e) {
            AppLog.w(TAG, "Fail:setPasswordMinimumUpperCase");
        }

        try {
            admin.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
        } catch (Throwable ste) {
            AppLog.w(TAG, "Fail:");
        }

        try {
            admin.setPasswordMinimumLetters(0);
        } catch (Throwable e) {
            AppLog.w(TAG, "Fail:setPasswordMinimumLetters");
        }

        try {
            admin.setPasswordMinimumNumeric(0);
        } catch (Throwable e) {
            AppLog.w(TAG, "Fail:setPasswordMinimumNumeric");
        }


        try {
            admin.setPasswordHistoryLength(0);
        } catch (Throwable e) {
            AppLog.w(TAG, "Fail:setPasswordHistoryLength");
        }

        try {
            admin.setPasswordExpirationTimeout(0);
        } catch (Throwable e) {
            AppLog.w(TAG, "Fail:setPasswordExpirationTimeout");
        }


        try {
            admin.getManager().setPasswordMinimumSymbols(admin.getComponent(), 0);
        } catch (Throwable e) {
            AppLog.w(TAG, "Fail:setPasswordMinimumSymbols", e);
        }


        try {
            admin.getManager().setPasswordMinimumNonLetter(admin.getComponent(), 0);
        } catch (Throwable e) {
            AppLog.w(TAG, "Fail:setPasswordMinimumNonLetter", e);
        }

        try {
            admin.getManager().setPasswordMinimumSymbols(admin.getComponent(), 0);
        } catch (Throwable e) {
            AppLog.w(TAG, "Fail:setPasswordMinimumSymbols", e);
        }
        AppLog.i(TAG, "SIM:" + admin.getManager().getPasswordMinimumSymbols(admin.getComponent()));

        try {
            admin.getManager().setPasswordMinimumSymbols(admin.getComponent(), 0);
        } catch (Throwable e) {
            AppLog.w(TAG, "Fail:setPasswordMinimumSymbols", e);
        }
        AppLog.i(TAG, "SIM:" + admin.getManager().getPasswordMinimumSymbols(admin.getComponent()));

        if (KNOX.isSamsungDevice()) {
            SAFE.removePasswordPolicies(context);
        }

        try {
            admin.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        } catch (Throwable ste) {
            AppLog.w(TAG, "Fail:setPasswordQuality");
        }
    }

    /**
     * Reads every record in the ApplicationVerifier collection. For each one it queues a reply in
     * the commands collection with return_code 411017 and command_id taken from the record's
     * fileCommandId. A missing or non-number id becomes 0 through optInt. The verifier records
     * themselves are left in place.
     */
    private void resetPendingInstallations() {

        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        LinkedList<NoSQLObject> list = db.getAll(Constants.Collections.ApplicationVerifier.toString());
        // A null collection is logged and ends the method. An empty list simply pushes nothing.
        if (list == null) {
            AppLog.w(TAG, "no collection");
            return;
        }
        for (NoSQLObject one : list) {
            try {
                // Example: the stored value {"fileCommandId":42} yields the reply
                // {"command_id":42,"return_code":411017}.
                JSONObject verifier = new JSONObject(one.getValue());
                JSONObject response = new JSONObject();
                response.put("command_id", verifier.optInt("fileCommandId"));
                response.put("return_code", 411017);
                db.safePush("commands", response.toString(), 1);
            } catch (JSONException je) {
                AppLog.w(TAG, "error while parsing:" + one.getValue());
            }
        }
    }
}
