/*
 * Handles push command payloads stored in the encrypted database. storeReceivedCommand queues
 * accepted payloads under pushCommands and can wake the periodic scheduler. getDebug reports the
 * configured push service, run feeds a JSON file to the payload processor, and dedupe drops
 * repeated Notifications entries.
 */
package com.norvivel.android.mdm.safeclient.daemon;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.helpers.PayloadHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PushNotificationHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "PNH";

    /**
     * Only PushDisplayNotification and PushSMS payloads are queued. The scheduler is triggered
     * only when fromNotificationOrDirect is true; otherwise the stored command waits for the next
     * scheduled run.
     */
    public static void storeReceivedCommand(
            JSONObject payload,
            Context context,
            boolean fromNotificationOrDirect
    ) {
        ThreadSafeEncryptedNoSQLStorage db =
                ThreadSafeEncryptedNoSQLStorage.getInstance();

        try {
            // A payload without a type yields "" and ends in the invalid-type branch.
            String type = payload.optString("type", "");

            if ((type.equals("PushDisplayNotification")) || (type.equals("PushSMS"))) {
                AppLog.v(TAG, "pushing: " + payload.toString());
                db.safePush("pushCommands", payload.toString(), 0);

                if (fromNotificationOrDirect) {
                    PeriodicScheduler.trigger(
                            PeriodicScheduler.Source.OnPushCommand
                    );
                }
            } else {
                AppLog.w(TAG, "Invalid type:" + type);
            }
        } catch (Throwable e) {
            // Storage or logging errors are logged and swallowed, so callers never see an
            // exception.
            AppLog.e(TAG, e.getMessage(), e);
        }
    }

    public static void execute(MDMWrapper mdm) {
    }

    /**
     * Returns "NO" when there is no pushCommandActivation record or when it is not enabled.
     * Otherwise it returns the service name, or "__" when that field is absent.
     */
    public static String getDebug() {
        ThreadSafeEncryptedNoSQLStorage db =
                ThreadSafeEncryptedNoSQLStorage.getInstance();

        JSONObject service = db.find("pushCommandActivation");
        if (service == null) {
            return "NO";
        }
        if (!service.optBoolean("enabled")) {
            return "NO";
        }
        String serviceName = service.optString("service", "__");
        return serviceName;
    }

    /**
     * Reads the whole file into memory and processes it as one JSON payload. If opening or reading
     * fails, b stays null and nothing is processed.
     */
    public static void run(final String fileName) {
        RandomAccessFile f = null;
        byte[] b = null;
        try {
            f = new RandomAccessFile(fileName, "r");
            byte[] data = new byte[(int) f.length()];
            f.read(data);
            f.close();
            b = data;
        } catch (Exception e) {
            if (f != null) {
                try { f.close(); } catch (IOException ex) {}
            }
        } finally {
            if (f != null) {
                try { f.close(); } catch (IOException ex) {}
            }
        }
        if (b != null) {
            // new String(b) decodes with the platform default charset, which is UTF-8 on Android.
            PayloadHelper.processJsonPayload(
                    MDMWrapper.getInstance(),
                    new String(b)
            );
        }
    }

    /**
     * Keeps the first entry for each value in the order getAll returns them and deletes later
     * copies by id. For example, values A, B, A leave A and B, and the third entry is removed.
     * Entries with a null value are skipped and kept.
     */
    public static void dedupe() {
        Map<String, String> map = new HashMap<>();
        List<NoSQLObject> items = MDMWrapper.getInstance().getDB().getAll("Notifications");
        for(NoSQLObject item: items) {
            String value = item.getValue();
            if (null == value) {
                continue;
            }
            // remove duplicates
            if (map.containsKey(value)) {
                MDMWrapper.getInstance().getDB().removeById("Notifications", item.getId());
            } else {
                map.put(value, "value");
                AppLog.i(TAG,item.getValue());
            }
        }
    }
}
