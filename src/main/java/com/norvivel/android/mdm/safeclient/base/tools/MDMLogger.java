/*
 * Routes the client's log output through AppLog. Errors and exception dumps are always written,
 * and any failure inside the logger itself is swallowed. Warnings and info are written only when
 * MDMWrapper.VERBOSE is set, under a tag that is made to start with Constants.TAG_PREFFIX, and
 * debug output is dropped. writeException turns an exception, its cause and its stack into one
 * multi-line text and passes it to writeError.
 */
package com.norvivel.android.mdm.safeclient.base.tools;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

/**
 * Helper class to keep standard logging outputs.
 *
 */
public class MDMLogger {
    /**
     * The last two tags already carry Constants.TAG_PREFFIX, so ensurePrefix leaves them
     * unchanged.
     */
    public static final String LOG_TAG_MDM_ACTIIVTY_DETAIL = "MDMClient-Activity-Detail";
    public static final String LOG_TAG_MDM_CLIENT = "MDMClient";
    public static final String LOG_TAG_MDM_SERVICE = "MDMServiceClient";
    public static final String LOG_TAG_MDM_DAEMON = Constants.TAG_PREFFIX + "LDMN";
    public static final String LOG_TAG_MDM_EVENT = Constants.TAG_PREFFIX + "MDME";

    /**
     * Logs with the tag exactly as given, without a prefix. Anything AppLog throws goes to the
     * throttled WarningHelper.doNotDisplay, so a logging failure never reaches the caller.
     */
    public static void writeError(String packgeN, String message) {
        try {
            AppLog.e(packgeN, message);
        }catch(Throwable w){
            WarningHelper.doNotDisplay(w);
        }
    }

    /**
     * Context must be non-null on both branches, because the localized R.string.log_error_message
     * heading is read either way. A null exception still produces a dump that ends in " null]".
     */
    public static void writeException(Context context, String packgeN, String message, Exception e) {
        StringBuilder s = new StringBuilder();

        s.append("\r\n[Exception dump:\r\n");

        if (message != null) {
            s.append("Message=").append(message);
            s.append("\n\n");
        }

        if (e != null) {
            s.append("Class=").append(e.getClass().getName());
            s.append("\nMessage=").append(e.getMessage());
            s.append("\nCause=");

            // For the cause, only its class, its message and at most two top frames are written;
            // the full trace below belongs to e itself.
            if (e.getCause() != null) {

                Throwable w = e.getCause();
                s.append("\n\tClass=").append(w.getClass().getName());
                s.append("\n\tMessage=").append(w.getMessage());
                s.append("\n");

                StackTraceElement[] sts = w.getStackTrace();

                if (sts.length > 1) {
                    s.append("\tStack=");
                    s.append(sts[0].getFileName()).append("(").append(sts[0].getLineNumber()).append(")");
                    s.append("\n");
                }

                if (sts.length > 2) {
                    s.append("\tStack=");
                    s.append(sts[1].getFileName()).append("(").append(sts[1].getLineNumber()).append(")");
                    s.append("\n");
                }

            } else {
                s.append("null");
            }

            s.append("\nStack trace=\n");
            StackTraceElement[] sts = e.getStackTrace();

            // Each frame is written on its own line as file(line) @class.method.
            for (StackTraceElement element : sts) {
                s.append(element.getFileName());
                s.append('(');
                s.append(element.getLineNumber());
                s.append(")");

                s.append(" @");
                s.append(element.getClassName());
                s.append('.');
                s.append(element.getMethodName());

                s.append("\n");
            }
            s.append("]");
            MDMLogger.writeError(packgeN, context.getString(R.string.log_error_message) + s);
        } else {
            s.append(" null]");
            MDMLogger.writeError(packgeN, context.getString(R.string.log_error_message) + s);
        }

    }

    public static void writeWarning(String packgeN, String message) {
        if (MDMWrapper.VERBOSE)
            AppLog.w(ensurePrefix(packgeN), message);
    }

    public static void writeInfo(String packgeN, String message) {
        if (MDMWrapper.VERBOSE)
            AppLog.i(ensurePrefix(packgeN), message);
    }

    public static void writeDebug(String packgeN, String message) {
        // debug output is disabled
    }

    /**
     * Example: "Sync" becomes TAG_PREFFIX + "Sync", while a tag that already starts with the
     * prefix is returned as is. A null tag throws NullPointerException.
     */
    private static String ensurePrefix(String packageN) {
        // avoid a duplicated prefix
        if (packageN.startsWith(Constants.TAG_PREFFIX))
            return packageN;
        else
            return Constants.TAG_PREFFIX + packageN;
    }

}
