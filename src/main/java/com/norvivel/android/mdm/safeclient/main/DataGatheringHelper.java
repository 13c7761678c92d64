/*
 * Produces a fingerprint for an installed package. getHash reads the whole APK file and returns
 * its SHA-1 as uppercase hex. calculateAppHash appends a salt, MD5-hashes that string with
 * Algorithms.generateHashMD5 and prefixes "DEBUG:" or "RELEASE:" according to the app's debuggable
 * flag; any failure yields null.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.Algorithms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DataGatheringHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "DataGatheringHelper";

    private static String getHash(String apk) throws IOException, NoSuchAlgorithmException {

        File file = new File(apk);
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            int bytesRead;
            byte[] buffer = new byte[65536];
            // Reads in 64 KB chunks until read returns 0 or -1; the whole file is held in memory
            // before hashing.
            while ((bytesRead = is.read(buffer)) > 0) {
                byteStream.write(buffer, 0, bytesRead);
            }

            // The finally block closes the stream again, and an error from that second close is
            // only logged.
            is.close();

            byteStream.close();

            byte[] bytes = byteStream.toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(bytes, 0, bytes.length);
            byte[] sha1hash = md.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : sha1hash) {
                // Each byte becomes two uppercase hex digits, e.g. -1 prints as "FF", so the
                // result is 40 characters.
                builder.append(String.format("%02X", b));
            }

            return builder.toString();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                    AppLog.w(TAG, e.getMessage());
                }
            }
        }
    }

    public static String calculateAppHash(String packageName, Context context, String salt) {
        try {

            android.content.pm.PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = null;
            appInfo = packageManager.getApplicationInfo(
                    packageName, 0);

            // For example, a debuggable app yields "DEBUG:" followed by the MD5 of "<SHA-1
            // hex>:<salt>".
            String type = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) ? "DEBUG:" : "RELEASE:";

            String string = getHash(appInfo.sourceDir) + ":" + salt;
            return type + Algorithms.generateHashMD5(string.getBytes());
        } catch (Throwable e) {
            // Covers an unknown package name as well as read errors; the method then returns null.
            AppLog.e(TAG, e.getMessage(), e);
        }
        return null;
    }

}
