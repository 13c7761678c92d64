/*
 * Tracks outstanding user-facing policy requirements as records in the encrypted store and
 * surfaces them through one status notification. setPolicy and savePolicy add or drop a record in
 * the "Notifications" collection keyed by its "type" field, which findPolicy looks up, and reset
 * the wrapper's policy timer on every real change. checkBasicPermissions feeds those records from
 * runtime permission checks. getCount sums them with the "policy_actions" array and two other
 * collections, and notifyUser uses that total to either post or cancel notification 1017 together
 * with the ShowPoliciesActivity flag. Other helpers reset the stored state, re-enable and
 * unsuspend apps through the device policy manager, and prune application verifier entries.
 */
package com.norvivel.android.mdm.safeclient.ui.preferences;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.DownloadWorker;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.base.tools.WarningHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.main.ScreenTimeoutHelper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.InventoryHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.android.mdm.safeclient.ui.AntiDozeHelper;
import com.norvivel.android.mdm.safeclient.ui.AppToast;
import com.norvivel.android.mdm.safeclient.ui.DefaultActivity;
import com.norvivel.android.mdm.safeclient.ui.PoliciesActivity;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "PH";
    /**
     * Shared static reference written by setActivity and read by getActivity; it stays null until
     * something sets it.
     */
    private static PoliciesActivity activity;

    /**
     * Adds the length of the "value" array in the "policy_actions" document (zero if the document
     * or array is absent) to the sizes of the Notifications, ApplicationVerifier and
     * PolicyUserCommandsList collections; for example 2 actions, 1 notification, 0 verifier
     * entries and 3 commands give 6.
     */
    public static int getCount() {
        ThreadSafeEncryptedNoSQLStorage storage = ThreadSafeEncryptedNoSQLStorage.getInstance();

        int count = 0;
        JSONCursor cursor = storage.find("policy_actions");

        if (cursor != null) {
            JSONArray json = cursor.optJSONArray("value");
            if (json != null) {
                count += json.length();
            }
        }

        count = count + storage.getCount("Notifications")+
            storage.getCount(Constants.Collections.ApplicationVerifier.toString())+
        storage.getCount(Constants.Collections.PolicyUserCommandsList.toString());
        return count;
    }

    /**
     * Drops every source that getCount sums plus the saved screen timeout, then turns off three
     * policy types through setPolicy.
     */
    public static void clear(MDMWrapper instance) {
        instance.getDB().remove("policy_actions");
        instance.getDB().truncate("Notifications");

        instance.getDB().truncate(Constants.Collections.ApplicationVerifier.toString());
        instance.getDB().truncate(Constants.Collections.PolicyUserCommandsList.toString());
        MDMWrapper.getInstance().getDB().remove(Constants.Keys.ScreenTimeoutInSeconds.toString());

        PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
        PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD, false);
        PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD_PARENT, false);
    }

    /**
     * Only the verifier entries are cleared; other policy records and the notification are left as
     * they are.
     */
    public static void clearApplicationPolicy(MDMWrapper instance) {
        instance.getDB().truncate(Constants.Collections.ApplicationVerifier.toString());
    }

    /**
     * A true value means the requirement is outstanding. A record of that type is created only if
     * none exists, and an existing one is removed only when value is false. The other two
     * combinations do nothing, so repeated calls with the same value change nothing.
     */
    public static void setPolicy(Constants.PolicyType type, boolean value) {
        NoSQLObject object = null;
        // If any stored record is not valid JSON, findPolicy throws, the exception is only
        // recorded, and the lookup counts as not found.
        try {
         object = findPolicy(type);
        } catch (JSONException e) {
            WarningHelper.forTheRecord(e);
        }
        if (object != null && !value) {
            AppLog.i(TAG, "removing existing policy:"+type);
            ThreadSafeEncryptedNoSQLStorage.getInstance().removeById("Notifications", object.getId());
            // Only an actual add or remove resets the policy timer; calls that change nothing
            // leave it alone.
            MDMWrapper.getInstance().clearPolicyTimer();
        }
        else if (value && object == null) {
            AppLog.i(TAG, "creating new policy:"+type);
            JSONObject doc = new JSONObject();
            try {
                doc.put("type", type.toString());
            } catch (JSONException e) { e.printStackTrace(); }
            // The stored body is just {"type": ...}, which is the field findPolicy matches on.
            MDMWrapper.getInstance().getDB().safePush("Notifications", doc.toString(),  0);
            pushPolicy(doc);
            MDMWrapper.getInstance().clearPolicyTimer();
        }
    }

    /**
     * Follows the same add and remove rules as setPolicy, but a new record keeps the caller's
     * fields. The passed doc is modified in place, with its "type" key set or overwritten. doc is
     * only touched when a record is created, so it may be null when value is false.
     */
    public static void savePolicy(Constants.PolicyType policyType, boolean value, JSONObject doc) {
        NoSQLObject object = null;
        try {
            object = findPolicy(policyType);
        } catch (JSONException e) {
            WarningHelper.forTheRecord(e);
        }
        if (object != null && !value) {
            AppLog.i(TAG, "removing existing policy:"+policyType);
            ThreadSafeEncryptedNoSQLStorage.getInstance().removeById("Notifications", object.getId());
            MDMWrapper.getInstance().clearPolicyTimer();
        }
        else if (value && object == null) {
            AppLog.i(TAG, "creating new policy:"+policyType);

            try {
                doc.put("type",  policyType.toString());
            } catch (JSONException e) { e.printStackTrace(); }
            MDMWrapper.getInstance().getDB().safePush("Notifications", doc.toString(),  0);
            pushPolicy(doc);
            MDMWrapper.getInstance().clearPolicyTimer();
        }
    }


    /**
     * Clears the flag and cancels the same id 1017 that pingUser posts; any failure, including a
     * null notification service, is swallowed.
     */
    public static void removeNotification() {
        try {
            MDMWrapper.getInstance().removeFlag(Constants.Flags.ShowPoliciesActivity.toString());
            NotificationManager notificationManager = (NotificationManager) ApplicationContext.getContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1017);
        }
        catch (Throwable any) {}
    }

    /**
     * Linear scan that returns the first record whose "type" equals type.toString(), or null when
     * none matches or the collection is absent. A record that fails to parse throws and ends the
     * scan.
     */
    private static NoSQLObject findPolicy(Constants.PolicyType type) throws JSONException {
        LinkedList<NoSQLObject> objects = ThreadSafeEncryptedNoSQLStorage.getInstance().getAll("Notifications");
        if (objects != null) {
            for(NoSQLObject object : objects) {
                JSONObject doc = new JSONObject(object.getValue());
                if (doc.optString("type","").equals(type.toString())) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * Returns true and reposts the notification when getCount is positive; otherwise it removes
     * the ShowPoliciesActivity flag, cancels notification 1017 and returns false.
     */
    public static boolean notifyUser() {
        int active = PolicyHelper.getCount();
        if ( active > 0) {
            pingUser();
            return true;
        }
        else {
            Context context = ApplicationContext.getContext();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            MDMWrapper.removeFlag(Constants.Flags.ShowPoliciesActivity.toString(), context);
            notificationManager.cancel(1017);
            return false;
        }
    }

    public static void pingUser() {
        Context context = ApplicationContext.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Millisecond clock truncated to int, used only to make the action and data differ between
        // calls.
        int not_num_param = (int) System.currentTimeMillis();
        String msg = context.getString(R.string.policies_applied_title);
        final String headline = context.getString(R.string.policies_applied_summary);
        Intent new_int = new Intent(context, PoliciesActivity.class);
        // A distinct action and data make each intent unequal under Intent.filterEquals. A new
        // PendingIntent is therefore built rather than an earlier one being reused, even though
        // the request code stays 1.
        new_int.setAction("myString" + not_num_param);
        new_int.setData(Uri.parse("mystring" + not_num_param));
        PendingIntent pendIntent = PendingIntentHelper.getActivity(context, 1, new_int, 0);

        Notification.Builder builder = new Notification.Builder(context);

        builder.setAutoCancel(true);
        builder.setTicker(headline);
        builder.setContentTitle(msg);
        builder.setContentText(headline);

        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setLargeIcon(Icon.createWithResource(ApplicationContext.getContext(),R.mipmap.ic_launcher));

        builder.setContentIntent(pendIntent);
        builder.setOngoing(false);
        NotificationHelper.prepare(builder);
        // The fixed id 1017 replaces any earlier copy of this notification instead of stacking
        // another one; the flag is set only after posting.
        notificationManager.notify(1017, builder.build());
        MDMWrapper.setFlag(Constants.Flags.ShowPoliciesActivity.toString(), context);
    }

    /**
     * Re-derives the permission policies from current grants. Each ungranted permission gets a
     * record, and each granted one has its record removed, through setPolicy.
     */
    public static void checkBasicPermissions() {

        DownloadWorker.clearPending();

        setPolicy(Constants.PolicyType.ReadPhoneStatePermission,
                ContextCompat.checkSelfPermission(ApplicationContext.getContext(), Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED);

        setPolicy(Constants.PolicyType.WriteExternalStoragePermission,
                ContextCompat.checkSelfPermission(ApplicationContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED);
        // SMS permissions are only checked on non-Play Store builds below Android 10; elsewhere
        // their records are neither created nor removed here.
        if ( !Release.PLAYSTORE && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            setPolicy(Constants.PolicyType.ReceiveSMSPermission,
                    ContextCompat.checkSelfPermission(ApplicationContext.getContext(), Manifest.permission.RECEIVE_SMS)
                            != PackageManager.PERMISSION_GRANTED);

            setPolicy(Constants.PolicyType.ReadSMSPermission,
                    ContextCompat.checkSelfPermission(ApplicationContext.getContext(), Manifest.permission.READ_SMS)
                            != PackageManager.PERMISSION_GRANTED);
        }
        // -1 is the default for an absent key, so a negative value skips applying. Stored seconds
        // are cast to int, so 300 applies a 300-second timeout.
        long screenTimeout = MDMWrapper.getInstance().getDB().getLong(Constants.Keys.ScreenTimeoutInSeconds.toString(), -1);
        if (screenTimeout >= 0) {
            ScreenTimeoutHelper.applyInSeconds((int)screenTimeout);
        }
        AntiDozeHelper.verifyPolicy(ApplicationContext.getContext());
    }

    /**
     * Opens the system write-settings screen for this package; its outcome reaches the given
     * activity's onActivityResult under requestCode.
     */
    public static void requestWriteSettings(PoliciesActivity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS , Uri.parse("package:"+activity.getPackageName()));

        activity.startActivityForResult(intent, requestCode);
    }

    public static void pushPolicy(JSONObject policy) {
    }

    public static PoliciesActivity getActivity() {
        return activity;
    }

    public static void setActivity(PoliciesActivity activity) {
        PolicyHelper.activity = activity;
    }

    /**
     * For every app InventoryHelper returns, enables it as a system app, unhides it and, on
     * Android 9 and later, installs the existing package. A failure for one app is logged and the
     * loop moves on, while a failure to list apps skips the loop entirely. It then lifts personal
     * app suspension on Android 11 and later and finally shows a warning toast.
     */
    public static void unlockProfile(final DefaultActivity activity) {
        DevicePolicyManager mgr = (DevicePolicyManager) activity.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        ComponentName mainComponentName = MDMDeviceAdminReceiver.getComponentName(activity);

        try {
            List<String> apps = InventoryHelper.findAllApps();
            for(String app: apps) {
                try {
                    mgr.enableSystemApp(mainComponentName, app);
                    mgr.setApplicationHidden(mainComponentName, app, false);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        mgr.installExistingPackage(mainComponentName, app);
                    }
                    AppLog.w(TAG, "Enabling OK:" + app);
                }
                catch (Throwable anyE) {
                    AppLog.w(TAG, "Enabling FAIL:" + app + " " + anyE.getMessage());
                }
            }
        }
        catch (Throwable any) {
            AppLog.w(TAG, "Fail" + any.getMessage());
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                mgr.setPersonalAppsSuspended(mainComponentName, false);
            }
        }
        catch (Throwable anyE) {
            AppLog.w(TAG, "Fail" + anyE.getMessage());
        }

        // The toast goes through runOnUiThread so this method can run off the main thread.
        activity.runOnUiThread(() -> {
            AppToast.makeText(25, activity, activity.getString(R.string.suspended_apps_warning));
        });
    }

    /**
     * Deletes ApplicationVerifier entries for this app's own package at the given version. An
     * entry is kept only if it parses and either names another package (compared ignoring case) or
     * has an appVersion that does not match version. With a null version every parseable entry is
     * kept.
     */
    public static void removeInstalledApplications(ThreadSafeEncryptedNoSQLStorage instance, String version) {
        String dbName = Constants.Collections.ApplicationVerifier.toString();

        LinkedList<NoSQLObject> list = instance.getAll(dbName);
        if (list == null) {
            AppLog.w(TAG, "no collection");
            return;
        }

        String self = ApplicationContext.getContext().getPackageName();
        for (NoSQLObject object: list) {
            // entries that cannot be parsed are removed as well
            boolean remove = true;
            try {
                JSONObject doc = new JSONObject(object.getValue());
                // A missing packageName makes getString throw, so such entries keep remove as true
                // and are deleted.
                remove = (self.equalsIgnoreCase(doc.getString("packageName")) &&
                        (version != null && StringHelper.equals(doc.optString("appVersion"), version)));
            }
            catch (JSONException exc) {
                AppLog.w(TAG, "error while parsing:" + object.getValue());
            }
            if (remove) {
                instance.removeById(dbName, object.getId());
            }
        }
    }
}
