/*
 * Keeps a queue of pending install and uninstall checks as JSON documents in the encrypted store's
 * ApplicationVerifier collection. processTimeoutException and installByUserFromUrl add a document
 * after deleting earlier ones for the same package name. process walks the queue and lets
 * verifyPolicy decide whether each entry is done or expired. It deletes those entries and pushes a
 * command_id/return_code result to the commands collection for finished ones.
 */
package com.norvivel.android.mdm.safeclient.filecommands;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.AppManager;
import com.norvivel.android.mdm.safeclient.base.tools.InstallWaitTimeoutException;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class DelayedInstallationHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "DelayedInstallationHelper";
    public static final String PACKAGE_NAME = "packageName";
    public static final String APP_VERSION = "appVersion";
    /**
     * That is 86,400,000 ms. verifyPolicy drops entries older than this and reports 411033 for
     * those that carry a file command id.
     */
    private static final long TIMEOUT = 24 * 60 * 60 * 1000; // 1 day

    /**
     * JSON field names of queued documents, matched between the writers and verifyPolicy.
     */
    private static final String FILE_COMMAND_ID = "fileCommandId";
    private static final String TARGET = "target";
    private static final String APP_LAST_UPDATE_TIME = "appLastUpdateTime";

    private static final String CREATED_AT = "createdAt";
    private static final String SOURCE = "source";
    private static final String APP_NAME = "appName";
    private static final String POLICY_TYPE = "policyType";

    /**
     * parseTarget turns stored text back into a value and defaults to Device.
     */
    public enum Target { KnoxContainer, Device }
    // unused
    private static void addShortcut(String packageName, String name) {
        ShortcutManager shortcutManager = ApplicationContext.getContext().getSystemService(ShortcutManager.class);
        Intent intent = ApplicationContext.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        intent.setAction(Intent.ACTION_MAIN);
        ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(ApplicationContext.getContext(), name)
                // Define the shortcut to be pinned
                .setIntent(intent)
                .setShortLabel(name)
                .setIcon(Icon.createWithResource(ApplicationContext.getContext(), R.drawable.ic_notification))
                .build();

        Intent pinnedShortcutCallbackIntent =
                shortcutManager.createShortcutResultIntent(pinShortcutInfo);

        PendingIntent successCallback = PendingIntentHelper.getBroadcast(ApplicationContext.getContext().getApplicationContext(), /* request code */ 0,
                pinnedShortcutCallbackIntent, /* flags */ 0);

        shortcutManager.requestPinShortcut(pinShortcutInfo,
                successCallback.getIntentSender());
    }

    /**
     * A document is stored holding the command id, target, source, name, policy type, optional
     * version and the app's current last-update time. verifyPolicy compares that time with a fresh
     * reading later, so an install that completes after the timeout shows up as a newer update
     * time. A JSONException is only logged, and the partly filled document is still stored.
     */
    public static void processTimeoutException(Context context,
                                               Constants.PolicyType policyType,
                                               InstallWaitTimeoutException e) {
        AppLog.i(TAG, "processTimeoutException: "+policyType+":"+e);
        removeDocuments(e.getPackageName());

        Integer fileCommandId = e.getFileCommandId();
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        JSONObject document = new JSONObject();
        try {
            document.put(TARGET, e.getTarget().toString());
            document.put(CREATED_AT, System.currentTimeMillis());
            // A null id removes the key, as org.json's put does for null. verifyPolicy then reads
            // 0, so an expiry goes unreported while a completed install reports command_id 0.
            document.put(FILE_COMMAND_ID, fileCommandId);
            document.put(PACKAGE_NAME, e.getPackageName());
            document.put(SOURCE, e.getSource());
            document.put(APP_NAME, e.getAppName());
            // Serialized through the enum's text and read back with PolicyType.valueOf.
            document.put(POLICY_TYPE, policyType);
            if ( e.getVersion() != null ) {
                document.put(APP_VERSION, e.getVersion());
            }
            document.put(APP_LAST_UPDATE_TIME, AppManager.getLastUpdateTime(context, e.getPackageName(), e.getTarget()));
        } catch (JSONException x) {
            AppLog.w(TAG, x.getMessage());
        }
        String bson = document.toString();
        db.safePush(Constants.Collections.ApplicationVerifier.toString(), bson, 0);
        PolicyHelper.notifyUser();
    }

    /**
     * Process a prompt install installation request
     * - remove any similar installations
     * - push to ApplicationVerifier
     */
    public static void installByUserFromUrl(Context context, String uniqueName, String appName, String url) {
        // The document has no target, file command id or update time. verifyPolicy therefore only
        // removes it, once the app is installed or after TIMEOUT, and never pushes a result.
        removeDocuments(uniqueName);

        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        JSONObject document = new JSONObject();
        try {
            document.put(CREATED_AT, System.currentTimeMillis());
            document.put(PACKAGE_NAME, uniqueName);

            document.put("promptInstall", true);

            document.put(SOURCE, url);
            document.put(APP_NAME, appName);
            document.put(POLICY_TYPE, Constants.PolicyType.InstallAplicationByUser);
        } catch (JSONException x) {
            AppLog.w(TAG, x.getMessage());
        }
        String bson = document.toString();

        db.safePush(Constants.Collections.ApplicationVerifier.toString(), bson, 0);
    }

    /**
     * Deletes each entry whose packageName equals uniqueName ignoring case. Entries that fail to
     * parse or lack packageName are deleted too, since getString then throws JSONException. A
     * stored "name#group" value matches only that full string.
     */
    private static void removeDocuments(String uniqueName) {
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        LinkedList<NoSQLObject> all = db.getAll(Constants.Collections.ApplicationVerifier.toString());
        if ( all == null ) {
            AppLog.w(TAG, "no collection");
            return;
        }
        for(NoSQLObject object : all ) {
            boolean d = false;
            try {
                JSONObject document = new JSONObject(object.getValue());
                d = ( uniqueName.equalsIgnoreCase(document.getString(PACKAGE_NAME)));
            } catch (JSONException e) {
                AppLog.w(TAG, "error while parsing:" + object.getValue());
                d = true;
            }
            if ( d ) {
                db.removeById(Constants.Collections.ApplicationVerifier.toString(), object.getId());
            }
        }
    }

    /**
     * Runs one pass over the queue; every exception or error is logged and swallowed, so callers
     * never see it.
     */
    public static void process(MDMWrapper wrapper) {
        try {
            processHelper(wrapper);
        } catch (Exception e) {
            AppLog.e(TAG, e.getMessage(), e);
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
        }
    }

    private static void processHelper(MDMWrapper wrapper) {
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        LinkedList<NoSQLObject> all = db.getAll(Constants.Collections.ApplicationVerifier.toString());
        if ( all == null ) {
            AppLog.w(TAG, "no collection");
            return;
        }
        for(NoSQLObject object : all ) {
            boolean d = false;
            try {
                JSONObject command = new JSONObject(object.getValue());
                // An unexpired entry with a missing or unknown policyType makes valueOf throw
                // IllegalArgumentException. That exception is not caught here, so the pass stops
                // and later entries wait for the next call.
                d = verifyPolicy(command, wrapper);
            } catch (JSONException e) {
                AppLog.w(TAG, "error while parsing:" + object.getValue());
                d = true;
            }
            if ( d ) {
                db.removeById(Constants.Collections.ApplicationVerifier.toString(), object.getId());
            }
        }
    }

    /**
     * Returns whether the entry leaves the queue; when finish is set it also pushes a result.
     * Expiry is checked first for every type, and a missing createdAt reads as 0, so such an entry
     * is always expired.
     */
    private static boolean verifyPolicy(JSONObject command, MDMWrapper wrapper) throws JSONException {
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        boolean remove = false;
        boolean finish = false;
        int errorCode = 0;

        long lastModifiedTime = 0;

        if ( (System.currentTimeMillis() - command.optLong(CREATED_AT)) > TIMEOUT ) {
            errorCode =  411033;
            remove = true;
            finish = command.optInt(FILE_COMMAND_ID) > 0;
        } else if ( Constants.PolicyType.valueOf(command.optString(POLICY_TYPE)) == Constants.PolicyType.InstallAplicationByUser) {
            // Prompt installs never produce a result: the entry goes once the app is installed and
            // stays otherwise.
            String appName = command.getString(PACKAGE_NAME);

            boolean isInstalled = AppManager.isAppInstalled(wrapper.getAppContext(), appName);
            if (!isInstalled) {
                long createdAt = command.optLong(CREATED_AT, -1);

                if (System.currentTimeMillis() - createdAt > TIMEOUT ) {
                    remove = true;
                }
            } else {
                remove = true;
            }
        } else if ( Constants.PolicyType.valueOf(command.optString(POLICY_TYPE)) == Constants.PolicyType.InstallAplication) {
            String appName = command.getString(PACKAGE_NAME);
            String groupName = "";
            // "com.example.app#work" splits into appName "com.example.app" and groupName "work";
            // without '#', groupName stays empty.
            int pos = appName.indexOf("#");
            if ( pos >= 0 ) {
                groupName = appName.substring(pos + 1);
                appName = appName.substring(0, pos);
            }

            Target target = parseTarget(command.optString(TARGET, Target.Device.toString()));
            boolean isInstalled = AppManager.isAppInstalled(wrapper.getAppContext(), appName, groupName, target);
            lastModifiedTime = AppManager.getLastUpdateTime(wrapper.getAppContext(), appName, target);

            if ( isInstalled ) {
                long lastUpdateTime = command.optLong(APP_LAST_UPDATE_TIME, -1);
                AppLog.w(TAG, "Checking policy time:" + lastModifiedTime + " vs " + lastUpdateTime);

                // Done when the current update time is newer than the one stored at timeout, or
                // when either value is 0 or less. For example, stored 5000 with current 5000 keeps
                // the entry, and current 7000 finishes it with return_code 0. An app that is
                // absent waits until expiry.
                boolean updatedFromLastInstallation =
                        (lastModifiedTime <= 0 || lastUpdateTime <= 0 || (lastModifiedTime > lastUpdateTime));
                if (! updatedFromLastInstallation ) {
                    AppLog.w(TAG, "App update time has not changed");
                }
                finish = updatedFromLastInstallation;
            } else {
                finish = false;
            }
            remove = finish;
        } else if ( Constants.PolicyType.valueOf(command.optString(POLICY_TYPE)) == Constants.PolicyType.UninstallAplication) {
            Target target = parseTarget(command.optString(TARGET, Target.Device.toString()));
            String appName = command.getString(PACKAGE_NAME);
            // Finished with return_code 0 once the package is absent for the target; no group is
            // passed.
            finish = !AppManager.isAppInstalled(wrapper.getAppContext(), appName, null, target);
            remove = finish;
        }

        if ( finish ) {
            JSONObject document = new JSONObject();
            document.put("command_id", command.optInt(FILE_COMMAND_ID));
            document.put("return_code", errorCode);

            // upload
            db.safePush("commands", document.toString(), 1);
        }
        return remove;
    }

    /**
     * "knox" or "KnoxContainer", in any case, map to KnoxContainer; any other text, "Device"
     * included, maps to Device. value must not be null.
     */
    public static Target parseTarget(String value) {
        if( value.equalsIgnoreCase("knox")) return Target.KnoxContainer;
        if( value.equalsIgnoreCase(Target.KnoxContainer.toString())) return Target.KnoxContainer;
        return Target.Device;
    }
}
