/*
 * Wraps platform package-installer and permission calls for the client. installPackage and
 * installPackageFull copy an APK stream into a PackageInstaller session and commit it.
 * installPackage reports completion to PoliciesActivity through an activity PendingIntent, and
 * installPackageFull reports it through a broadcast with this class's INSTALL_COMPLETE action.
 * autoinstall reinstalls this app itself from a file path. grantAll uses the device admin to grant
 * this app each dangerous permission it requests, and failIf decides whether an error is rethrown.
 */
package com.norvivel.android.mdm.safeclient.helpers;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.fileio.DriveRemap;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.filecommands.AppInstallationHelper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.android.mdm.safeclient.ui.PoliciesActivity;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Android10Helper {
    public static final String ACTION_INSTALL_COMPLETE = "com.norvivel.android.mdm.safeclient.INSTALL_COMPLETE";

    /**
     * Maps a drive name or alias in dir to a local path through DriveRemap; failIfMissing is
     * passed through unchanged.
     */
    public static String addLocalPath(String dir, boolean failIfMissing)
    {
        return DriveRemap.remapDriveNameWithAlias(ApplicationContext.getContext(), dir, failIfMissing);
    }

    /**
     * The session is bound to packageName and the stream is copied in 64 KB chunks. True is
     * returned once commit is called, since commit only starts the install and the outcome arrives
     * later through the PendingIntent.
     */
    public static boolean installPackage(Context context, InputStream in, String packageName) throws IOException {

        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        int sessionId = packageInstaller.createSession(params);
        AppLog.i(ApplicationContext.TAG,"session id:" + sessionId);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);

        // Offset 0 and length -1 mean the total size is not known in advance.
        OutputStream out = session.openWrite("PACKAGE", 0, -1);
        byte[] buffer = new byte[65536];
        int c;
        while ((c = in.read(buffer)) != -1) {
            out.write(buffer, 0, c);
        }
        // fsync flushes the written bytes to storage; the write stream must then be closed before
        // the session is committed.
        session.fsync(out);
        in.close();
        out.close();

        AppLog.i(ApplicationContext.TAG,"end:" + sessionId);
        // The intent targets PoliciesActivity with AppInstallationHelper's INSTALL_COMPLETE
        // action; SINGLE_TOP lets an instance already on top receive it instead of stacking a new
        // one.
        PoliciesActivity activity = PolicyHelper.getActivity();
        Intent intent = new Intent(activity, PoliciesActivity.class);
        intent.setAction(AppInstallationHelper.ACTION_INSTALL_COMPLETE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code with FLAG_UPDATE_CURRENT reuses and updates the same
        // PendingIntent on every call. It is mutable, so the installer can add its status.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 1337111117, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        session.commit(pendingIntent.getIntentSender());
        session.close();

        return true;
    }



    /**
     * Rethrows e only on a normal device running Android 10 (Q) or later; in every other case the
     * error is swallowed and the caller continues.
     */
    public static void failIf(Throwable e) throws Throwable {
        if (AFWHelper.isNormalDevice(ApplicationContext.getContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                throw e;
            }
        }
    }


    /**
     * Builds the commit callback as a broadcast with ACTION_INSTALL_COMPLETE, passing the session
     * id in the request-code argument and no flags.
     */
    private static IntentSender createIntentSender(Context context, int sessionId) {
        Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
        PendingIntent pendingIntent = PendingIntentHelper.getBroadcast(
                context,
                sessionId,
                intent,
                0);
        return pendingIntent.getIntentSender();
    }

    /**
     * Adds to dangerous the name of every permission this app requests that the package manager
     * can resolve; an unknown permission throws NameNotFoundException and is skipped. No
     * protection level is checked here. If this app's own package info cannot be found, the
     * exception goes to the caller.
     */
    public static void addDangerousPermissions(Context context, Set<String> dangerous) throws PackageManager.NameNotFoundException {
       PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(
                context.getPackageName(),
                PackageManager.GET_PERMISSIONS);

        if (packageInfo.requestedPermissions != null)
        {   for (String requestedPermission : packageInfo.requestedPermissions) {
            try
            {
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(requestedPermission, 0);
                dangerous.add(permissionInfo.name);
            }
            catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        }
    }


    public static void installPackageFull (Context context, InputStream apk, String packageName) throws IOException, PackageManager.NameNotFoundException {

        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();

        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);

        // The set is always built, but only on Android 10 and later is it given as the
        // allow-listed restricted permissions of the package being installed.
        Set<String> dangerous = new HashSet<>();
        addDangerousPermissions(context, dangerous);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            params.setWhitelistedRestrictedPermissions(dangerous);
            AppLog.i(ApplicationContext.TAG, "Permissions:" + dangerous.size());
        }
        int sessionId = packageInstaller.createSession(params);

        PackageInstaller.Session session = packageInstaller.openSession(sessionId);

        // The entry name only labels the written data within the session.
        OutputStream out = session.openWrite("COSU", 0, -1);

        byte[] buffer = new byte[65536];
        int c;
        while ((c = apk.read(buffer)) != -1) {
            out.write(buffer, 0, c);
        }

        session.fsync(out);
        apk.close();
        out.close();
        // Completion is reported as a broadcast keyed by this session id, not to an activity.
        session.commit(createIntentSender(context, sessionId));
        session.close();
    }


    /**
     * Installs the APK at path APK under this app's own package name, so it updates the running
     * client. installPackageFull closes the FileInputStream after copying. A missing file throws
     * FileNotFoundException, an IOException, to the caller.
     */
    public static void autoinstall (Context context, String APK)  throws IOException, PackageManager.NameNotFoundException {
        File file = new File(APK);
        InputStream apk = new FileInputStream(file);
        installPackageFull(context,apk, context.getPackageName());

    }



    /**
     * Masks the protection level down to its base type, so extra flag bits don't matter: dangerous
     * plus a flag bit still yields PROTECTION_DANGEROUS. Unknown permissions are logged and count
     * as not runtime.
     */
    private static boolean isRuntimePermission(PackageManager packageManager, String permissionName) {
        try {
            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionName, 0);
            if (permissionInfo != null) {
                int basePermissionType = (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE);
                return basePermissionType == PermissionInfo.PROTECTION_DANGEROUS;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(ApplicationContext.TAG, "Could not retrieve info about the permission: " + permissionName);
        }
        return false;
    }


    /**
     * Returns an empty list, never null, when the package cannot be found or requests no
     * permissions.
     */
    private static List<String> getRuntimePermissions(PackageManager packageManager, String packageName) {
        List<String> permissions = new ArrayList<>();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.e(ApplicationContext.TAG, "Could not retrieve info about the package: " + packageName, e);
            return permissions;
        }

        if ((packageInfo != null) && (packageInfo.requestedPermissions != null)) {
            for (String permission : packageInfo.requestedPermissions) {
                if (isRuntimePermission(packageManager, permission)) {
                    permissions.add(permission);
                }
            }
        }
        return permissions;
    }


    /**
     * A false return or an exception is logged, and the loop moves on to the next permission, so
     * one rejected grant doesn't stop the rest. setPermissionGrantState needs this app's admin to
     * be a device or profile owner; otherwise the call throws and is logged.
     */
    public static void grantAll(Context context)
    {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
        List<String> permissions = getRuntimePermissions(pm, packageName);
        for (String permission : permissions) {
            try {
                if (!devicePolicyManager.setPermissionGrantState(
                        admin,
                        packageName,
                        permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED))
                {
                    AppLog.e(ApplicationContext.TAG, "Failed to auto grant permission to self: " + permission);
                }
            }
            catch (Throwable t) {
                AppLog.e(ApplicationContext.TAG, "Failed to auto grant permission to self: " + permission, t);
            }
        }
    }
}
