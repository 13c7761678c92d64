package com.norvivel.android.mdm.safeclient.daemon;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.web.HTTPPostConnection;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Reports the results of executed commands to the server's push_report.php and then deletes the
 * reported command records from the local database. send packs all results into one "fconf" string
 * and posts it with the device IMEI and the stored server password. On success it deletes the
 * records and resets the server error counter; a failure whose message contains "500" increments
 * that counter instead. useNewApproach decides from the server version reported by MDMWrapper.
 */
public class FileCommandHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "FCH";

    public static void send(
            ArrayList<JSONCursor> commands
    ) {
        AppLog.i(TAG, "FileCommandHelper [BEGIN]");

        try {
            StringBuilder data = new StringBuilder();
            ArrayList<JSONCursor> toDelete = new ArrayList<>();
            for (JSONCursor cursor : commands) {
                long id = cursor.optInt("command_id");
                // Cursors whose command_id is not above zero are neither reported nor deleted.
                if(id <= 0) {
                    continue;
                }
                int code = cursor.optInt("return_code");
                if(code != 411101) { // don't delete this one
                    toDelete.add(cursor);
                }
                // For example, results (5, 0) and (7, 411101) give "5=0=;7=411101=;", and only the
                // record for command 5 is queued for deletion.
                data.append(id).append('=').append(code).append("=").append(';');
            }

            // When no cursor had a positive id, nothing is posted, deleted or reset.
            if(data.length() > 0) {
                JSONObject server = MDM.DB().find("server_url");
                if (server == null) {
                    throw new Exception("Invalid server URL json object");
                }
                String server_url = server.getString("url");
                String password = server.getString("password");
                // A base URL X becomes X/mobile/push_report.php, while X/mobile only gets
                // /push_report.php appended.
                if (!server_url.endsWith("/mobile")) {
                    server_url += "/mobile";
                }
                server_url += "/push_report.php";

                HTTPURLParameter urlParameter = new HTTPURLParameter(server_url);
                urlParameter.addParameter("imei", (new MDMDeviceInfo(ApplicationContext.getContext())).getIMEI());
                urlParameter.addParameter("pwd", password);
                urlParameter.addParameter("fconf", data.toString());

                final HTTPPostConnection connection = new HTTPPostConnection(urlParameter, false);
                String result = connection.connect();
                AppLog.i(TAG, "Updating fconf " + server_url + " => " + result);

                // cleanup
                for(JSONCursor delete: toDelete) {
                    // Deletion runs only after connect returns without throwing, so records
                    // survive a failed post and are sent again on the next call.
                    MDM.DB().delete("commands", (int) delete._id);
                }

                // error count reset!
                MDM.DB().setLong(Constants.Keys.ServerErrorCount.name(), 0);
            }

            AppLog.i(TAG, "FileCommandHelper [END] " + toDelete.size() + " results to send " + data);
        } catch (Exception e) {
            try {
                // The inner catch keeps any error here, including a null message, from escaping
                // the outer handler.
                if(e.getMessage().contains("500")) {
                    MDM.DB().addLong(Constants.Keys.ServerErrorCount.name(), 1);
                }
            } catch (Throwable ignored) {
            }
            AppLog.i(TAG, "FileCommandHelper [ERROR] " + e.getMessage());
            AppLog.e(TAG, e.getMessage());
        }
    }

    /**
     * True when the server's leading major number is above 6, or otherwise when the server version
     * text sorts at or after "6.08", ignoring case.
     */
    public static boolean useNewApproach() {
        String version = MDMWrapper.getInstance().getServerVersion();
        int major = majorOf(version);
        // For example, "12.1" gives major 12 and returns true, and "5.9" returns false. "6.10"
        // falls through to text comparison, where '1' sorts after '0', so it returns true. A
        // version with no leading digits also falls through to the text comparison.
        if (major >= 0 && major != 6) {
            return major > 6;
        }
        return version.compareToIgnoreCase("6.08") >= 0;
    }

    private static int majorOf(String version) {
        int end = 0;
        // At most nine leading digits are read, so parseInt cannot overflow an int. For example,
        // "6.08" stops at the dot with end 1 and gives 6, while "beta" gives -1.
        while (end < version.length() && end < 9 && Character.isDigit(version.charAt(end))) {
            end++;
        }
        return end == 0 ? -1 : Integer.parseInt(version.substring(0, end));
    }
}
