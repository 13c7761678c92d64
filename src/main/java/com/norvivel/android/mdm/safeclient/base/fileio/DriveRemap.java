/*
 * Translates paths between a Windows-style form with C: and M: drives and backslashes, and device
 * filesystem paths. remapDriveName does the basic drive mapping, and remapDriveNameWithAlias
 * layers rewrites for URLs, the backup alias, legacy sdcard prefixes and work-profile storage on
 * top of it. remapDriveNameBackWithAlias runs the reverse mapping and folds the backup directory
 * back to its /back_up_mdm alias. Nothing is shared between calls except the log tag.
 */
package com.norvivel.android.mdm.safeclient.base.fileio;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.filecommands.Operation_Backup;
import com.norvivel.android.mdm.safeclient.security.Util;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class DriveRemap {
    private static final String TAG = Constants.TAG_PREFFIX + "DRVMP";

    /**
     * Only the drive part before the first slash is checked: m:\docs\a.txt becomes the public
     * folder path plus /docs/a.txt, and C:\x becomes /x. Other drive letters stay in place, and a
     * leading slash is added when missing.
     */
    public static String remapDriveName(String windowsPath) {
        String pureName = windowsPath.replace('\\', '/');        //change \ to /
        pureName = changeCase(pureName);
        int idx = pureName.indexOf('/');
        if (idx > 0) {
            String part = pureName.substring(0, idx);
            if (part.equalsIgnoreCase("c:")) {
                pureName = pureName.substring(idx);
            } else if (part.equalsIgnoreCase("m:")) {

                pureName = Util.getPublicFolder().getPath() + pureName.substring(idx);
            }
        }
        if (!(pureName.startsWith("/"))) {
            pureName = "/" + pureName;
        }
        return pureName;
    }

    private static String remapDriveNameBack(String unixPath) { //unixpath starts with "/"
        String pureName = unixPath.replace('/', '\\');        //change / to \
        pureName = changeCase(pureName);
        String basicDir = "\\sdcard";
        // The search starts at index 1 to skip the leading separator. /sdcard/a becomes M:\a,
        // while /sdcard alone or any other absolute path gets C:\ plus the rest, e.g. /data/x
        // becomes C:\data\x.
        int idx = pureName.indexOf('\\', 1);  //starts with "\"
        if (idx > 0 && pureName.substring(0, idx).equals(basicDir)) {
            pureName = "M:" + pureName.substring(idx);
        } else if (pureName.startsWith("\\")) {
            pureName = "C:\\" + pureName.substring(1);
        }
        return pureName;
    }

    // Paths are kept as given; no case conversion is applied.
    private static String changeCase(String path) {
        return path;
    }


    /**
     * Returns null when external storage isn't mounted. If it is mounted but the external
     * downloads dir is unavailable, falls back to a downloads folder under internal files, which
     * is not created here.
     */
    public static File getWorkProfileDownloadDirectory(Context context) {
        File root = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (root == null) {
                root = new File(context.getFilesDir(), "downloads");
            }
        }

        return root;
    }

    public static String getCurrentUserId() {
        String id = "";
        try {
            String path = Util.getPublicFolder().getAbsolutePath();
            // The prefix is 18 characters long, so /storage/emulated/10/Download yields 10.
            // Otherwise the first line printed by id -u is used; it is null if the command prints
            // nothing, and errors leave the empty string.
            if (path.startsWith("/storage/emulated/")) {
                return path.substring(18).split("/")[0];
            }
            Process p = Runtime.getRuntime().exec("id -u");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                id = reader.readLine();
                p.waitFor();
            } finally {
                p.destroy();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String remapDriveNameWithAlias(Context context, String windowsPath, boolean isDownload) {
        if (windowsPath != null) {
            // Null yields null, and paths containing .private_file.apk pass through untouched.
            if (windowsPath.contains(".private_file.apk")) {
                return windowsPath;
            }
        } else {
            return null;
        }

        // The 19-character prefix is matched case-sensitively with forward slashes. Only when
        // MDM.WP() is true on Android P or later is the rest re-rooted under the current user's
        // emulated storage.
        if (windowsPath.startsWith("c:/sdcard/Download/")) {
            if (MDM.WP()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return "/storage/emulated/" + getCurrentUserId() + "/Download/" + windowsPath.substring(19);
                }
            }
        }
        AppLog.w(TAG, "remapDriveNameWithAlias: " + windowsPath);
        String pureName;
        // Strings starting with market or http, in any letter case, are returned unchanged.
        if (windowsPath.toLowerCase().startsWith("market") || windowsPath.toLowerCase().startsWith("http")) {
            pureName = windowsPath;
            AppLog.w(TAG, "remapDriveNameWithAlias: skip");
        } else {

            pureName = remapDriveName(windowsPath);
            AppLog.w(TAG, "remapDriveNameWithAlias 1: " + pureName);

            // /back_up_mdm is 12 characters long; this alias expands to the real backup directory,
            // the inverse of what remapDriveNameBackWithAlias does.
            if (pureName.startsWith("/back_up_mdm")) {
                pureName = Operation_Backup.getAbsoluteBackupDir(context) + pureName.substring(12);
            }
            if (pureName.toLowerCase().startsWith("/mnt/sdcard/")) {
                pureName = Util.getPublicFolder().getAbsolutePath() + "/" + pureName.substring(12);
            }
            if (AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                if (pureName.toLowerCase().startsWith("/sdcard/download/")) {
                    pureName = Util.getPublicFolder().getAbsolutePath() + "/" + pureName.substring(17);
                    AppLog.w(TAG, "remapDriveNameWithAlias 11: " + pureName);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Checks user ids 10 to 99 and stops at the first matching prefix. Only a file
                    // directly in that user's root moves to the app's internal files dir; deeper
                    // paths are kept.
                    for (int userid = 10; userid < 100; userid++) {
                        String prefix = "/storage/emulated/" + userid + "/";
                        if (pureName.startsWith(prefix)) {
                            String file = pureName.substring(prefix.length());
                            if (!file.contains("/")) {
                                File newFile = new File(ApplicationContext.getContext().getFilesDir(), file);
                                String newPath = newFile.getAbsolutePath();
                                AppLog.w(TAG, "changing to a new file [" + pureName + "]=>[" + newPath + "]");
                                pureName = newPath;
                            }
                            break;
                        }
                    }
                }
            }
            AppLog.w(TAG, "remapDriveNameWithAlias ret: " + pureName);
        }
        return pureName;
    }

    public static String remapDriveNameBackWithAlias(Context context, String unixPath) { //unixpath starts with "/"
        String name = remapDriveNameBack(unixPath);
        String directory = Operation_Backup.getAbsoluteBackupDir(context);
        // A path inside the backup directory is folded to /back_up_mdm first, e.g. backupDir/x
        // gives C:\back_up_mdm\x. Otherwise the plain reverse mapping computed above is returned.
        if (unixPath.startsWith(directory)) {
            unixPath = "/back_up_mdm" + unixPath.substring(directory.length());
            return remapDriveNameBack(unixPath);
        }
        return name;
    }
}
