/*
 * Installs an APK from a stream through a PackageInstaller full-install session. Before creating
 * the session, it collects the dangerous permissions requested by the calling app's own package
 * and allowlists them as restricted permissions on the session. The stream is copied into the
 * session. An I/O failure abandons the session; otherwise the session is committed with an intent
 * sender that targets DefaultActivity.
 */
package com.norvivel.android.mdm.safeclient.daemon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.norvivel.android.mdm.safeclient.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.android.mdm.safeclient.ui.DefaultActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

class PackageInstallationUtils {
    public static void addDangerousPermissions(Context context, Set<String> permissions)
            throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo =
                packageManager.getPackageInfo(
                        context.getPackageName(), PackageManager.GET_PERMISSIONS);

        // requestedPermissions is null when the package declares no permissions.
        if (packageInfo.requestedPermissions != null) {
            for (String requestedPermission : packageInfo.requestedPermissions) {
                try {
                    PermissionInfo permissionInfo =
                            packageManager.getPermissionInfo(requestedPermission, /* flags= */ 0);
                    // Masking with PROTECTION_MASK_BASE drops the protection flag bits, so a
                    // dangerous permission that also carries extra flags still matches.
                    if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                            == PermissionInfo.PROTECTION_DANGEROUS) {
                        permissions.add(permissionInfo.name);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Requested permissions that the system does not define are skipped rather
                    // than failing the whole scan.
                    continue;
                }
            }
        }
    }

    public static boolean installPackage(Context context, InputStream inputStream, String packageName)
            throws IOException, PackageManager.NameNotFoundException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sessionParams =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

        Set<String> permissions = new HashSet<>();
        addDangerousPermissions(context, permissions);
        sessionParams.setWhitelistedRestrictedPermissions(permissions);
        sessionParams.setAppPackageName(packageName);

        int sessionId = packageInstaller.createSession(sessionParams);

        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        try {
            OutputStream sessionStream = null;
            try {
                // The write is named "Reinstallapp" inside the session; offset 0 and length -1
                // mean the total size is not known in advance.
                sessionStream = session.openWrite("Reinstallapp", 0, -1);

                // Copy bytes from the input stream to the session
                byte[] buffer = new byte[65536];
                int c;
                // The stream is copied in 64 KiB chunks until read returns -1.
                while ((c = inputStream.read(buffer)) != -1) {
                    sessionStream.write(buffer, 0, c);
                }
                // fsync flushes the written bytes to storage before the session is committed.
                session.fsync(sessionStream);
            } finally {
                // The input stream is closed here on every path, so callers must not reuse it
                // after this method.
                inputStream.close();
                if (sessionStream != null) {
                    sessionStream.close();
                }
            }
        } catch (IOException e) {
            // On a copy failure the session is abandoned and closed so it does not linger, and the
            // exception is rethrown to the caller.
            session.abandon();
            session.close();
            throw e;
        }

        PendingIntent pendingIntent =
                PendingIntentHelper.getActivity(context, 0, new Intent(context, DefaultActivity.class), 0);

        // commit is asynchronous, and the install outcome is delivered later through the intent
        // sender. A true return only means the session was committed, not that the install
        // succeeded.
        session.commit(pendingIntent.getIntentSender());
        session.close();

        return true;
    }
}
