package com.norvivel.android.mdm.safeclient.base.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.filecommands.AppInstallationHelper;
import com.norvivel.android.mdm.safeclient.filecommands.DelayedInstallationHelper;
import com.norvivel.android.mdm.safeclient.filecommands.FileTools;
import com.norvivel.android.mdm.safeclient.filecommands.InstallationPayload;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Installs, removes, finds and opens apps and files for the file commands and the policies.
 */
public class AppManager {

    private static final String TAG = Constants.TAG_PREFFIX + "APPM";

    /**
     * How long an install is waited for before it is handed to DelayedInstallationHelper.
     */
    private static final int INSTALL_WAIT_SECONDS = 20;

    public static boolean isAppInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    /**
     * The group (the part after '#' in the stored name) does not change the lookup; the Knox
     * container target is looked up among the device packages as well.
     */
    public static boolean isAppInstalled(Context context, String packageName, String group,
                                         DelayedInstallationHelper.Target target) {
        return isAppInstalled(context, packageName);
    }

    /**
     * The package's last update time, 0 when it is not installed.
     */
    public static long getLastUpdateTime(Context context, String packageName, DelayedInstallationHelper.Target target) {
        PackageInfo pi = getPackageInfo(context, packageName);
        return pi == null ? 0 : pi.lastUpdateTime;
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Installs the package file named by the payload's source: a device or profile owner through
     * a PackageInstaller session, then waits for the package to show up installed or updated;
     * other clients leave it to the user. When it is not there in time,
     * InstallWaitTimeoutException hands it to DelayedInstallationHelper.
     */
    public static void installApplication(Context context, InstallationPayload payload)
            throws FileNotFoundException, InvalidPackageException, InstallWaitTimeoutException {
        String path = payload.getSource();
        File apk = new File(path);
        if (!apk.isFile()) {
            throw new FileNotFoundException(path);
        }
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(path, 0);
        if (archive == null) {
            throw new InvalidPackageException(path);
        }
        payload.setPackageName(archive.packageName);
        AppLog.i(TAG, "installing " + archive.packageName + " from " + path);

        if (AFWHelper.isNormalDevice(context)) {
            // Only a device or profile owner installs silently: here the user installs the
            // downloaded file from the policies screen, and the install is verified later.
            queueForUser(context, archive.packageName, payload, apk);
            throw timeout(archive, payload, path);
        }

        long before = getLastUpdateTime(context, archive.packageName, payload.getTarget());
        AppInstallationHelper.installAppUsingAFW(context, path);

        for (int i = 0; i < INSTALL_WAIT_SECONDS; i++) {
            long now = getLastUpdateTime(context, archive.packageName, payload.getTarget());
            if (now > 0 && now != before) {
                AppLog.i(TAG, "installed " + archive.packageName);
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw timeout(archive, payload, path);
    }

    private static InstallWaitTimeoutException timeout(PackageInfo archive, InstallationPayload payload, String path) {
        return new InstallWaitTimeoutException(archive.packageName, payload.getFcid(),
                payload.hasVersion() ? payload.getVersion() : archive.versionName,
                path, payload.getAppName(), payload.getTarget());
    }

    /**
     * An InstallDownloadedApp item of PolicyUserCommandsList (as DownloadWorker leaves one), which
     * the policies screen installs with the user. The file is kept as <package>.apk in the files
     * folder, since the download place is reused.
     */
    private static void queueForUser(Context context, String packageName, InstallationPayload payload, File apk) {
        try {
            File kept = new File(context.getFilesDir(), packageName + ".apk");
            if (!kept.getAbsolutePath().equals(apk.getAbsolutePath())) {
                FileTools.copy(apk, kept);
            }
            String path = kept.getAbsolutePath();
            String key = Constants.PolicyType.InstallDownloadedApp + "-" + packageName;
            JSONObject item = new JSONObject();
            item.put("type", Constants.PolicyType.InstallDownloadedApp.toString());
            item.put("key", key);
            item.put("packageName", packageName);
            item.put("title", payload.getAppName());
            item.put("downloadFile", path);
            item.put("source", path);
            MDM.DB().safePushAs(Constants.Collections.PolicyUserCommandsList.toString(), key, item.toString(), 0);
            PolicyHelper.notifyUser();
        } catch (JSONException | IOException e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    /**
     * A device owner removes the package silently; otherwise the system asks the user.
     */
    public static void uninstallApplication(Context context, String packageName, int fcid, String reference,
                                            DelayedInstallationHelper.Target target) {
        AppLog.i(TAG, "uninstall " + packageName + " fcid=" + fcid + " ref=" + reference + " target=" + target);
        if (MDM.DO()) {
            AppInstallationHelper.uninstallAppUsingAFW(context, packageName);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the file with the app the system picks for its type.
     */
    public static void openFile(Context context, String path) throws FileNotFoundException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // other apps get a content: link (FileProvider of the manifest), never a file: one
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".files", file),
                type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
