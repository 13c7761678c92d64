package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;
import android.content.Intent;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the kiosk app: each command is a JSON message ("command" and its values) broadcast
 * to the kiosk package as extra "payload".
 */
public class KioskHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "KSKH";

    static final String KIOSK_PACKAGE = "com.norvivel.android.mdm.kiosk";
    static final String ACTION_COMMAND = KIOSK_PACKAGE + ".COMMAND";
    /**
     * The key MDMWrapper.setKioskStatus writes.
     */
    private static final String KIOSK_STATUS = "KioskStatus";

    private final Context context;

    public KioskHelper(Context context) {
        this.context = context;
    }

    /**
     * Sends message to the kiosk app. False when it could not be sent.
     */
    public static boolean notifyKioskApp(JSONObject message) {
        return send(ApplicationContext.getContext(), message);
    }

    private static boolean send(Context context, JSONObject message) {
        try {
            Intent intent = new Intent(ACTION_COMMAND);
            intent.setPackage(KIOSK_PACKAGE);
            intent.putExtra("payload", message.toString());
            context.sendBroadcast(intent);
            AppLog.i(TAG, "Kiosk app notified:" + message.optString("command"));
            return true;
        } catch (Throwable e) {
            AppLog.w(TAG, "Kiosk app not notified:" + e.getMessage());
            return false;
        }
    }

    /**
     * Asks the kiosk app to leave kiosk mode; the report tells whether the request was sent.
     */
    public static JSONObject deactivateKioskByAdmin() {
        JSONObject report = new JSONObject();
        try {
            JSONObject message = new JSONObject();
            message.put("command", "deactivateKiosk");
            boolean sent = notifyKioskApp(message);
            report.put("deactivateKiosk", sent);
            if (sent) {
                MDMWrapper.getInstance().setKioskStatus("DeactivatedByAdmin");
            }
        } catch (JSONException e) {
            AppLog.w(TAG, e.getMessage());
        }
        return report;
    }

    /**
     * Reports the kiosk status last stored, when there is one.
     */
    public static void addToInventory(HTTPURLParameter postData) throws UnsupportedEncodingException {
        String status = MDMWrapper.getInstance().getDB().getString(KIOSK_STATUS, null);
        if (status != null) {
            postData.addParameter("kiosk_status", status);
        }
    }

    /**
     * Asks the kiosk app to upload its own logs as fileName, with the client's upload
     * credentials and file command id.
     */
    public void sendCommand(String fileName, String url, String imei, String password, String fileCommandId) {
        try {
            JSONObject message = new JSONObject();
            message.put("command", "uploadLogs");
            message.put("fileName", fileName);
            message.put("url", url);
            message.put("imei", imei);
            message.put("pwd", password);
            message.put("fcid", fileCommandId);
            send(context, message);
        } catch (JSONException e) {
            AppLog.w(TAG, e.getMessage());
        }
    }
}
