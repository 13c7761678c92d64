package com.norvivel.android.mdm.safeclient.base.messaging.sms;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.Base64;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SafeCompatibilityLayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    public static final int MESSAGE_TYPE_UNKNOWN = 0;
    public static final int MESSAGE_TYPE_LINK_ACTIVATION = 1;
    public static final int MESSAGE_TYPE_CONFIRM_MSISDN = 6;
    public static final int MESSAGE_TYPE_ADDITIONAL_INFO = 3;

    public static final int MESSAGE_TYPE_NORMAL_SMS = 4;
    public static final int MESSAGE_TYPE_MULTIPART_NORMAL_SMS = 5;

    public static final int MESSAGE_STATUS_NOT_SUPPORTED = -5;
    public static final int MESSAGE_STATUS_INVALID_SESSION_KEY = -6;

    public static final int MESSAGE_STATUS_NOT_PROCESSED = 1;
    public static final int MESSAGE_STATUS_NOT_MDM = 2;
    public static final int MESSAGE_STATUS_PROCESSED = 5;
    private static final String TAG = Constants.TAG_PREFFIX + "Message";

    public static int findMessageType(String text) {
        if ((text != null) && (text.length() > 7) && (text.charAt(2) == 'M')) {
            if (text.startsWith("MDM Client.")) {
                return MESSAGE_TYPE_LINK_ACTIVATION;
            }
            if (text.startsWith("MDM4 Client.")) {
                return MESSAGE_TYPE_LINK_ACTIVATION;
            }
            if (text.startsWith("//MDMP//")) {
                return MESSAGE_TYPE_CONFIRM_MSISDN;
            }
            if (text.startsWith("//MDMI//")) {
                return MESSAGE_TYPE_ADDITIONAL_INFO;
            }
            if (text.startsWith("//MDM//")) {
                return MESSAGE_TYPE_NORMAL_SMS;
            }
            if (text.startsWith(SafeCompatibilityLayer.getSMSMessageHeader())) {
                return MESSAGE_TYPE_NORMAL_SMS;
            }
        }
        return MESSAGE_TYPE_UNKNOWN;
    }

    public static boolean successfulParsing(JSONObject message, String imei1) {
        try {
            String text = message.getString("body");
            int type = findMessageType(text);
            message.put("type", type);
            switch (type) {
                case MESSAGE_TYPE_ADDITIONAL_INFO:
                    return parseAdditionalInformation(message, text);
                case MESSAGE_TYPE_CONFIRM_MSISDN:
                    return parseConfirmPhoneNumber(message, text);
                case MESSAGE_TYPE_LINK_ACTIVATION:
                    return parseLinkAndActivation(message, text);
                case MESSAGE_TYPE_NORMAL_SMS:
                    return parseNormalMessage(message, text, imei1);
                default:
                    AppLog.w(TAG, "Unknown mesage type");
                    return false;
            }
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage());
        }
        return false;
    }

    private static boolean parseAdditionalInformation(JSONObject message, String text) throws JSONException {
        String payload = text.substring(8);
        message.put("trimmed_body", payload);
        message.put("command_id", 0);
        message.put("mdm_id", 0);
        return true;
    }

    private static boolean parseConfirmPhoneNumber(JSONObject message, String text) throws JSONException {
        String payload = text.substring(8);
        message.put("trimmed_body", payload);
        message.put("command_id", 0);
        message.put("mdm_id", 0);
        return true;
    }

    private static boolean parseLinkAndActivation(JSONObject message, String text) throws Exception {
        int s = text.indexOf('(');
        int e = text.lastIndexOf(')');

        if (s < 0) {
            throw new Exception("Link & activation '(' symbol not found!");
        }
        if (e <= 0) {
            throw new Exception("Link & activation ')' symbol is invalid = " + e);
        }
        String payload = text.substring(s + 1, e);
        String decodedPayload = new String(Base64.decode(payload));

        message.put("trimmed_body", decodedPayload);
        message.put("command_id", 0);
        message.put("mdm_id", 0);

        return true;
    }

    private static String clean(String original) {
        String text = original;

        if (text.startsWith("<#> ")) {
            text = text.substring(4);

            // Drop everything after the last space
            for (int t = text.length() - 1; t > 0; --t) {
                if (text.charAt(t) == 0x20) {
                    text = text.substring(0, t).trim();
                    break;
                }
            }
        }
        try {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < text.length(); ++i) {
                char c = text.charAt(i);
                if ( (c == '\r' ) || (c == '\n') || (c == ' ')) {
                    break;
                }
                buffer.append(c);
            }
            text = buffer.toString();

            // Cut off anything after the last '/'
            int l = buffer.toString().lastIndexOf('/');

            if (l < 0) {
                text = buffer.toString();
            }  else  {
                buffer = (l < buffer.length() - 1) ? new StringBuilder(buffer.substring(0, ++l)) : buffer;
                text = buffer.toString();
            }
        }  catch (Exception ex) {

        }
        return text;
    }

    private static boolean parseNormalMessage(JSONObject message, String mdmMessage, String imei) throws Exception {
        boolean verbose = MDMWrapper.VERBOSE;

        if (mdmMessage.startsWith("//MDM4//")) {
            mdmMessage = "//MDM//" + mdmMessage.substring(8);
        }
        mdmMessage = clean(mdmMessage);

        final String IMEI = "//MDM///" + imei + "/";
        final int end = mdmMessage.length();

        if ( (mdmMessage.startsWith(IMEI)) || (MDMDeviceInfo.wp12()) || Release.VERBOSE) {
            int m = mdmMessage.indexOf('/', IMEI.length() + 1);
            final String mdmId = mdmMessage.substring(IMEI.length(), m);
            final int parts = Integer.parseInt(mdmMessage.substring(end - 2, end - 1));
            final String trimmed = mdmMessage.substring(m + 1, end - 4);

            if (parts != 1) {
                MDMLogger.writeWarning(MDMLogger.LOG_TAG_MDM_DAEMON, "Multipart messages do not supported at this level:" + mdmMessage);
                return false;
            }
            final char d = mdmMessage.charAt(end - 1);
            String info = (d == '/') ? new String(Base64.decode(trimmed)) : trimmed;
            final String commandId = info.substring(1, info.indexOf('|', 1));
            String command = info.substring(commandId.length() + 2);

            message.put("trimmed_body", command);
            message.put("command_id", Integer.parseInt(commandId));
            message.put("mdm_id", Integer.parseInt(mdmId));
            return true;
        } else {
            MDMLogger.writeWarning(MDMLogger.LOG_TAG_MDM_DAEMON, "IMEI does not match (" + IMEI + ")" + mdmMessage);
            return false;
        }
    }

    public static boolean isNormalMultipart(JSONCursor message, String imei) {
        try {
            String mdmMessage = message.getString("body");

            mdmMessage = clean(mdmMessage);

            final String IMEI = "//MDM///" + imei + "/";
            final int end = mdmMessage.length();

            if ( mdmMessage.startsWith(IMEI) ) {
                if (Message.findMessageType(mdmMessage) != Message.MESSAGE_TYPE_NORMAL_SMS) {
                    return false;
                }
                if (!mdmMessage.endsWith("/")) {
                    return false;
                }

                char c = mdmMessage.charAt(mdmMessage.length() - 4);

                if (c != '/') {
                    return false;
                }

                final int m = mdmMessage.indexOf('/', IMEI.length() + 1);
                final String mdmId = mdmMessage.substring(IMEI.length(), m);
                final String trimmed = mdmMessage.substring(m + 1, end - 4);
                final String data = "" + mdmMessage.charAt(mdmMessage.length() - 3);
                final int current = Integer.parseInt(data);
                final String countText = "" + mdmMessage.charAt(mdmMessage.length() - 2);
                final int count = Integer.parseInt(countText);
                if (count > 1) {
                    message.put("multipart_count", count);
                    message.put("multipart_index", current);
                    message.put("trimmed_body", trimmed);
                    message.put("mdm_id", Integer.parseInt(mdmId));
                    message.put("type", Message.MESSAGE_TYPE_MULTIPART_NORMAL_SMS);
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }
}
