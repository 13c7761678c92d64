package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.messaging.sms.Message;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * Reads the stored SMS messages (collection "messages") as whole messages.
 */
public class MDMMessageParser {

    private static final String TAG = Constants.TAG_PREFFIX + "MMP";

    /**
     * Adds every stored message to combined, with its "type" (Message.findMessageType) and a
     * "hash" of its body (the same text always gives the same hash). The parts of a multipart
     * command (//MDM///imei/mdmId/part/in/) are joined into one single-part command, once all
     * n parts are stored; it lists the row ids of its parts under "parts". Each row keeps its
     * store fields (_id, _status).
     */
    public static void combineMessages(ArrayList<JSONCursor> combined, MDMWrapper wrapper) {
        String imei = null;
        try {
            imei = new MDMDeviceInfo(wrapper.getAppContext()).getIMEI();
        } catch (Throwable e) {
            AppLog.w(TAG, "No device id:" + e.getMessage());
        }

        Map<String, TreeMap<Integer, JSONCursor>> multiparts = new LinkedHashMap<>();

        for (NoSQLObject row : wrapper.getDB().getAll("messages")) {
            try {
                if (row.getValue() == null) {
                    continue;
                }
                JSONCursor message = row.toJSONCursor();
                String body = message.optString("body", "");

                if (imei != null && Message.isNormalMultipart(message, imei)) {
                    String mdmId = message.optString("mdm_id");
                    TreeMap<Integer, JSONCursor> parts = multiparts.get(mdmId);
                    if (parts == null) {
                        parts = new TreeMap<>();
                        multiparts.put(mdmId, parts);
                    }
                    parts.put(message.optInt("multipart_index"), message);
                    continue;
                }

                message.put("type", Message.findMessageType(body));
                message.put("hash", hash(body));
                combined.add(message);
            } catch (Exception e) {
                AppLog.w(TAG, "Invalid message:" + e.getMessage());
            }
        }

        for (Map.Entry<String, TreeMap<Integer, JSONCursor>> entry : multiparts.entrySet()) {
            try {
                JSONCursor joined = join(imei, entry.getKey(), entry.getValue());
                if (joined != null) {
                    combined.add(joined);
                }
            } catch (Exception e) {
                AppLog.w(TAG, "Invalid multipart message:" + e.getMessage());
            }
        }
    }

    /**
     * Null while a part is still missing.
     */
    private static JSONCursor join(String imei, String mdmId, TreeMap<Integer, JSONCursor> parts) throws Exception {
        JSONCursor first = parts.firstEntry().getValue();
        int count = first.optInt("multipart_count");

        StringBuilder payload = new StringBuilder();
        JSONArray ids = new JSONArray();
        long receivedAt = 0;
        for (int i = 1; i <= count; i++) {
            JSONCursor part = parts.get(i);
            if (part == null) {
                AppLog.i(TAG, "Waiting for part " + i + "/" + count + " of " + mdmId);
                return null;
            }
            payload.append(part.optString(Constants.TRIMMED_BODY));
            ids.put(part._id);
            receivedAt = Math.max(receivedAt, part.optLong("received_at"));
        }

        String body = "//MDM///" + imei + "/" + mdmId + "/" + payload + "/11/";
        JSONCursor message = new JSONCursor();
        message.put("body", body);
        message.put("sender", first.optString("sender"));
        message.put("received_at", receivedAt);
        message.put("index", first.optInt("index"));
        message.put("type", Message.MESSAGE_TYPE_NORMAL_SMS);
        message.put("hash", hash(body));
        message.put("parts", ids);
        message._status = first._status;
        return message;
    }

    private static String hash(String text) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytes = digest.digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
