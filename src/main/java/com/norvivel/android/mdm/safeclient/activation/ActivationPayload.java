/*
 * Parses a comma-separated enrollment payload, prefixed by an Origin name and a colon, into named
 * fields. parse and parseKme first look for a known prefix; failing that, they Base64-decode the
 * whole input and read it as a DeviceOwner or KME_DO payload respectively. serialize writes
 * origin:data back in the form parseValid reads, so a stored payload can be parsed again. The
 * class is Serializable so it can travel in a Bundle, and the pin-confirmed flag, data and
 * activation id stay settable for later steps.
 */
package com.norvivel.android.mdm.safeclient.activation;

import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.Base64;
import com.norvivel.android.mdm.safeclient.base.tools.StringTools;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("all")
public class ActivationPayload implements Serializable {
    private static final String TAG = Constants.TAG_PREFFIX+"ACPL";
    private static final long serialVersionUID = -7789330345291698052L;
    private final String pin;
    private final Origin origin;
    private final String flags;
    private final String web;
    private final String page;
    private final String port;
    private final String password;
    private final String code;
    private String data;
    private String verifiedPhoneNumber;
    private String activationId;
    private String extra;
    private boolean pinConfirmed;

    public ActivationPayload(String payload, Origin origin) throws Exception {
        this.origin = origin;
        this.data = payload;
        // Fields are read by position: 0 pin, 1 web, 2 page, 3 port, 4 password, 6 activation id,
        // 7 flags, 8 code and 10 extra; fewer than nine fields are rejected.
        ArrayList<String> parts = StringTools.split(payload, ',', 15);
        if (parts.size()<9) {
            throw new Exception("invalid payload");
        }
        this.pin = parts.get(0);
        this.activationId = parts.get(6).trim();
        this.flags = parts.get(7);

        // With nine or ten fields extra stays null, which evolve checks before it looks for the
        // afw prefix.
        if (parts.size()>10) {
            this.extra = parts.get(10);
        }

        // For SMS the seventh field holds the verified phone number, so it is moved there and the
        // activation id is left null.
        if (origin == Origin.SMS) {
            this.verifiedPhoneNumber = this.activationId;
            this.activationId = null;
        }

        this.web = parts.get(1);
        this.page = parts.get(2);
        this.port = parts.get(3);
        this.password = parts.get(4);
        this.code = parts.get(8);
    }

    public static ActivationPayload parseKme(String original) {
        if (original == null) {
            return null;
        }
        try {
            AppLog.i(TAG, "parse");

            // A prefixed payload with too few fields throws here, so the catch returns null
            // without trying the Base64 form; a failed Base64 decode ends the same way.
            ActivationPayload normal = parseValid(original);
            if (normal != null) {
                return normal;
            }
            // Unprefixed input is read as Base64 of a bare field list and given the KME_DO origin;
            // parse does the same with DeviceOwner.
            ActivationPayload inlined = parseValid(ActivationPayload.Origin.KME_DO+":" + new String(Base64.decode(original)));
            if (inlined != null) {
                return inlined;
            }
            AppLog.w(TAG, "Invalid payload");
        } catch (Throwable th) {
            AppLog.e(TAG, th.getMessage(), th);
            Log.e(TAG, th.getMessage(), th);
        }
        return null;
    }

    public static ActivationPayload parse(String original) {
        if (original == null) {
            return null;
        }
        try {
            AppLog.i(TAG, "parse");

            ActivationPayload normal = parseValid(original);
            if (normal != null) {
                return normal;
            }
            ActivationPayload inlined = parseValid(ActivationPayload.Origin.DeviceOwner+":" + new String(Base64.decode(original)));
            if (inlined != null) {
                return inlined;
            }
            AppLog.w(TAG, "Invalid payload");
        } catch (Throwable th) {
            AppLog.e(TAG, th.getMessage(), th);
            Log.e(TAG, th.getMessage(), th);
        }
        return null;
    }

    /**
     * Returns null when no prefix matches. For input "QR:a,b,..." the QR branch strips the three
     * characters "QR:" and keeps the rest as data. KME cannot capture KME_DO input, because
     * "KME_DO:" does not start with "KME:".
     */
    private static ActivationPayload parseValid(String original) throws Exception {
        if (original.startsWith(Origin.AFW+":")) {
            return new ActivationPayload(original.substring(Origin.AFW.toString().length()+1),Origin.AFW);
        }
        if (original.startsWith(Origin.ZeroTouch + ":")) {
            return new ActivationPayload(original.substring(Origin.ZeroTouch.toString().length()+1),Origin.ZeroTouch);
        }
        if (original.startsWith(Origin.DeviceOwner+":")) {
            return new ActivationPayload(original.substring(Origin.DeviceOwner.toString().length()+1),Origin.DeviceOwner);
        }
        if (original.startsWith(Origin.QR+":")) {
            return new ActivationPayload(original.substring(Origin.QR.toString().length()+1),Origin.QR);
        }
        if (original.startsWith(Origin.SMS+":")) {
            return new ActivationPayload(original.substring(Origin.SMS.toString().length()+1),Origin.SMS);
        }

        if (original.startsWith(Origin.KME+":")) {
            return new ActivationPayload(original.substring(Origin.KME.toString().length()+1),Origin.KME);
        }

        if (original.startsWith(Origin.KME_DO+":")) {
            return new ActivationPayload(original.substring(Origin.KME_DO.toString().length()+1),Origin.KME_DO);
        }
        return null;
    }

    public String getFlags() {
        return flags;
    }
    public String getWeb() {
        return  web;
    }

    public String getPage() {
        return page;
    }

    public String getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    public String getVerifiedPhoneNumber() {
        return verifiedPhoneNumber;
    }

    public Origin getOrigin() {
        return origin;
    }

    /**
     * Pairs with parseValid: a payload parsed from "QR:x" serializes back to "QR:x" unless setData
     * has replaced the data.
     */
    public String serialize() {
        return this.origin+":"+this.data;
    }

    public String getCode() {
        return this.code;
    }

    public String getPin() {
        return this.pin;
    }

    public String getActivationId() {
        return activationId;
    }

    public void setActivationId(String activationId) {
        this.activationId = activationId;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isPinConfirmed() {
        return pinConfirmed;
    }

    public void setPinConfirmed(boolean pinConfirmed) {
        this.pinConfirmed = pinConfirmed;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String newData) {
        this.data = newData;
    }

    /**
     * Constant names double as the text prefixes that parseValid matches and serialize writes, so
     * renaming one changes the stored format.
     */
    public enum Origin {SMS, QR, AFW,KME,DeviceOwner,KME_DO,ZeroTouch}
}
