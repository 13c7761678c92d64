package com.norvivel.android.mdm.safeclient.base.logger;

import android.content.Context;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's logger: every line goes to logcat. A null message is logged as "null", since
 * callers often pass e.getMessage().
 */
public class AppLog {
    private static final String TAG = Constants.TAG_PREFFIX + "ALOG";

    private static final String AUDIT_LOG_NAME = "mdm_client_log";

    public enum Type {
        WARN
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void i(String tag, String message, Throwable t) {
        Log.i(tag, String.valueOf(message), t);
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void w(String tag, String message, Throwable t) {
        Log.w(tag, String.valueOf(message), t);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }

    public static void v(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    /**
     * Logs to logcat and also keeps the entry in the forensic log, which the server can ask for
     * (PolicyManagement uploadForensicLog). A failure to store is only logged.
     */
    public static void everywhere(Type type, String tag, String message, Throwable t) {
        w(tag, message, t);
        try {
            Forensic.save(type, tag, message, t);
        } catch (Throwable e) {
            Log.w(TAG, "forensic log not stored: " + e.getMessage());
        }
    }

    /**
     * Dumps this app's logcat buffer (the audit lines of AuditLogPolicy included) into
     * mdm_client_log.zip in the cache folder, for the "/mdm_client_log.zip" upload. If logcat
     * cannot be read, the entry holds the reason instead.
     */
    public static File generateAuditLog() throws IOException {
        Context context = ApplicationContext.getContext();
        File zip = new File(context.getCacheDir(), AUDIT_LOG_NAME + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(AUDIT_LOG_NAME + ".txt"));
            try {
                Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
                try (InputStream in = process.getInputStream();
                     InputStream err = process.getErrorStream();
                     OutputStream stdin = process.getOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    process.destroy();
                }
            } catch (IOException e) {
                w(TAG, "logcat not available", e);
                out.write(("logcat not available: " + e.getMessage()).getBytes());
            }
            out.closeEntry();
        }
        return LogFileHelper.getOutput(zip);
    }
}
