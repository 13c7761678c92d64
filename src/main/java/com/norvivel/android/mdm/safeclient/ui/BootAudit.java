/*
 * Writes timestamped boot-time log lines to logcat and appends them to boot.log in the public
 * folder, adding a stack-trace block for errors. Both i and e route through trace, which does
 * nothing unless the build is verbose, while e still logs the bare message to logcat in every
 * build.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.tools.WarningHelper;
import com.norvivel.android.mdm.safeclient.security.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BootAudit {

    public static final String CRLF = "\r\n";

    public static void i(String tag, String message) {
        trace("INFO", tag, message, null);
    }

    public static void e(String tag, String message, Throwable e) {
        Log.e(tag, message);
        trace("ERROR", tag, message, e);
    }

    public static void trace(String level, String tag, String message, Throwable e) {
        if (!Release.VERBOSE) {
            return;
        }
        FileOutputStream fileout = null;
        try {
            Date today = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Each line holds the time, two spaces, the level, the tag, two spaces and the
            // message, and is written with a CRLF ending.
            final String text = formatter.format(today) + "  " + level + " " + tag + "  " + message;
            if (e == null) {
                Log.w(tag, text);
            } else {
                Log.e(tag, text, e);
            }
            File f = Util.getPublicFolder();
            File w = new File(f, "boot.log");
            // Opened in append mode, so each call adds to the file instead of replacing it.
            fileout = new FileOutputStream(w, true);
            OutputStreamWriter osw = new OutputStreamWriter(fileout);
            osw.write(text + CRLF);

            // EXCEPTION
            if (e != null) {
                // The writer is flushed before the trace bytes go straight to the underlying
                // stream, so the message line stays ahead of the trace in the file.
                osw.flush();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String msg = sw.toString();
                fileout.write(("[EXCEPTION STACK TRACE BEGIN]" + CRLF).getBytes());
                fileout.write((msg + CRLF).getBytes());
                fileout.write(("[EXCEPTION STACK TRACE END]" + CRLF).getBytes());
            }
            osw.flush();
            osw.close();
        } catch (Exception ignore) {
            // Any failure while writing is swallowed, so logging never breaks the caller.
            WarningHelper.doNotDisplay(ignore);
        } finally {
            // Closing the stream here covers the case where an exception skipped closing the
            // writer.
            if (fileout != null) {
                try {
                    fileout.close();
                } catch (IOException ignore) {
                    WarningHelper.doNotDisplay(ignore);
                }
            }
        }
    }
}
