package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.messaging.sms.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for the daemon (DaemonServiceWorker.handleRequest): its type and its content, a JSON
 * object whose "type" is the type's name and whose other keys are the request's values.
 *
 * Requests come from SMS commands, push commands and user flags. An SMS command, once accepted
 * by Message.successfulParsing, carries the command text in "trimmed_body" as
 * NAME|arg1|arg2..., NAME being a Type name (case ignored) that an SMS may carry:
 * Lock|code, Unlock, Wipe, Deactivate, Reboot, Connect, ResetSecurityCode, EnableData,
 * DisableMobileData, READ_SMS_INBOX, SERVER_RESET_ENCRYPTION, SERVER_RESET_DB,
 * CREATE_ACCESS_POINT|access point fields, ACTIVATE|web|password|page|port,
 * MSISDN_CONFIRMATION|code. A link-and-activation SMS becomes LINK_AND_ACTIVATION and a
 * //MDMP// SMS becomes MSISDN_CONFIRMATION with its whole text as code.
 */
public class MDMRequest {

    private static final String TAG = Constants.TAG_PREFFIX + "MREQ";

    public enum Type {
        SIM_CHANGE(false),
        MSISDN_CONFIRMATION(true),
        Lock(true),
        Unlock(true),
        Deactivate(true),
        ResetSecurityCode(true),
        Connect(true),
        Wipe(true),
        EnableData(true),
        DisableMobileData(true),
        Reboot(true),
        CREATE_ACCESS_POINT(true),
        LINK_AND_ACTIVATION(false),
        READ_SMS_INBOX(true),
        USER_CHANGED_SECURITY_CODE(false),
        USER_FORCED_RESET_DATA(false),
        USER_NEW_SECURITY_CODE(false),
        SERVER_RESET_ENCRYPTION(true),
        SERVER_RESET_DB(true),
        PushDisplayNotification(false),
        PushSMS(false),
        ACTIVATE(true),
        Evolve(false);

        /**
         * Whether an SMS command may ask for it; the others are made by the client itself or
         * come by push.
         */
        private final boolean bySMS;

        Type(boolean bySMS) {
            this.bySMS = bySMS;
        }

        static Type find(String name, boolean fromSMS) {
            for (Type t : values()) {
                if (t.name().equalsIgnoreCase(name) && (t.bySMS || !fromSMS)) {
                    return t;
                }
            }
            return null;
        }
    }

    private final Type type;
    private final JSONObject content;

    public MDMRequest(Type type) {
        this.type = type;
        this.content = new JSONCursor();
        try {
            this.content.put("type", type.name());
        } catch (JSONException e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    /**
     * A stored request or push command: its "type" names the request.
     */
    public MDMRequest(JSONCursor content) {
        this.content = content;
        this.type = Type.find(content.optString("type", ""), false);
        if (this.type == null) {
            AppLog.w(TAG, "Unknown request type:" + content.optString("type", ""));
        }
    }

    public Type getType() {
        return type;
    }

    public JSONObject getContent() {
        return content;
    }

    /**
     * The value stored under key, or null when there is none.
     */
    public String get(String key) {
        if (content.isNull(key)) {
            return null;
        }
        return content.optString(key, null);
    }

    /**
     * Reads a row of the "requests" collection: either a request (a "type" naming a Type) or
     * an SMS message accepted by Message.successfulParsing (a numeric "type" and the parsed
     * "trimmed_body", "command_id" and "mdm_id"). Returns null for anything else.
     */
    public static MDMRequest parse(String text) {
        try {
            JSONCursor row = new JSONCursor(text);
            Object kind = row.opt("type");
            if (kind instanceof String) {
                MDMRequest request = new MDMRequest(row);
                return request.getType() == null ? null : request;
            }
            if (kind instanceof Number) {
                return fromMessage(row, ((Number) kind).intValue());
            }
            AppLog.w(TAG, "Request without type");
        } catch (Exception e) {
            AppLog.w(TAG, "Invalid request:" + e.getMessage());
        }
        return null;
    }

    private static MDMRequest fromMessage(JSONCursor message, int messageType) throws Exception {
        String text = message.getString(Constants.TRIMMED_BODY);

        switch (messageType) {
            case Message.MESSAGE_TYPE_LINK_ACTIVATION:
                return parseLinkAndActivation(new ActivationPayload(text, ActivationPayload.Origin.SMS));

            case Message.MESSAGE_TYPE_CONFIRM_MSISDN: {
                MDMRequest request = new MDMRequest(Type.MSISDN_CONFIRMATION);
                request.content.put("code", message.getString("body"));
                return request;
            }

            case Message.MESSAGE_TYPE_NORMAL_SMS:
                return fromCommand(message, text);

            default:
                AppLog.w(TAG, "Message type without request:" + messageType);
                return null;
        }
    }

    private static MDMRequest fromCommand(JSONCursor message, String command) throws JSONException {
        String[] parts = command.split("\\|", -1);
        Type type = Type.find(parts[0].trim(), true);
        if (type == null) {
            AppLog.w(TAG, "Unknown command:" + parts[0]);
            return null;
        }

        MDMRequest request = new MDMRequest(type);
        request.content.put("mdm_id", message.optString("mdm_id"));
        request.content.put("command_id", message.optString("command_id"));

        switch (type) {
            case Lock:
            case MSISDN_CONFIRMATION:
                request.content.put("code", arg(parts, 1));
                break;
            case CREATE_ACCESS_POINT:
                request.content.put("access_point", command.substring(Math.min(command.length(), parts[0].length() + 1)));
                break;
            case ACTIVATE:
                request.content.put("web", arg(parts, 1));
                request.content.put("password", arg(parts, 2));
                request.content.put("page", arg(parts, 3));
                request.content.put("port", arg(parts, 4));
                break;
            default:
                break;
        }
        return request;
    }

    private static String arg(String[] parts, int index) {
        return index < parts.length ? parts[index] : null;
    }

    /**
     * The activation values of a payload, under the keys the daemon's activation reads.
     */
    public static MDMRequest parseLinkAndActivation(ActivationPayload payload) {
        MDMRequest request = new MDMRequest(Type.LINK_AND_ACTIVATION);
        try {
            request.content.put("web", payload.getWeb());
            request.content.put("password", payload.getPassword());
            request.content.put("page", payload.getPage());
            request.content.put("port", payload.getPort());
            request.content.put("code", payload.getCode());
            request.content.put("activation_id", payload.getActivationId());
            request.content.put("phone_number", payload.getVerifiedPhoneNumber());
            request.content.put("flags", payload.getFlags());
            request.content.put("origin", payload.getOrigin().toString());
        } catch (JSONException e) {
            AppLog.w(TAG, e.getMessage());
        }
        return request;
    }
}
