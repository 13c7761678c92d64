package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One action of a payload document: the function name, its parameters and the result object
 * ("ref", "status", "message") that Payload adds to "action_results". Subclasses override
 * execute() to run the function; an action that sets nothing counts as a success.
 */
public class Call {

    protected static final String TAG = Constants.TAG_PREFFIX + "CALL";

    public enum ErrorTag {
        BadRequest,
        ContainerAlreadyExists,
        EmptyLicense,
        Exception,
        FileNotFound,
        InvalidFile,
        InvalidPackage,
        InvalidParameters,
        InvalidTransparency,
        NoClassDefFoundError,
        NoSuchMethodError,
        NoWifiDevice,
        NotFound,
        SecurityException,
        SevereException,
        Timeout,
        UnknownFunction,
        UnlockNotPossible,
        Unspecified,
        UserDidNotUnlock
    }

    public enum Status {
        success,
        failure
    }

    private final Payload payload;
    private final JSONObject result;
    private final String function;
    private final JSONObject parameters;
    private Status status = Status.success;
    private String message;

    public Call(Payload payload, JSONObject result, String function, JSONObject parameters) {
        this.payload = payload;
        this.result = (result == null) ? new JSONObject() : result;
        this.function = function;
        this.parameters = (parameters == null) ? new JSONObject() : parameters;
    }

    /**
     * The base class knows no function: it is only built by Payload to carry a failure.
     */
    public Call execute() throws Exception {
        return setFailure(ErrorTag.UnknownFunction);
    }

    /**
     * Fills the result object given to the constructor (it already holds "ref") with the status
     * and, when there is one, the message.
     */
    public JSONObject buildResult() {
        try {
            result.put("status", status.toString());
            if (message != null) {
                result.put("message", message);
            }
        } catch (Exception e) {
            // org.json only refuses non-finite numbers, and none are put here
        }
        return result;
    }

    public Call setSuccess(String message) {
        this.status = Status.success;
        this.message = message;
        return this;
    }

    public Call setFailure(ErrorTag tag) {
        return setFailure(tag, null);
    }

    /**
     * The message keeps the tag, followed by the detail when one is given.
     */
    public Call setFailure(ErrorTag tag, String detail) {
        this.status = Status.failure;
        this.message = (detail == null) ? tag.toString() : tag + ": " + detail;
        return this;
    }

    protected void setStatus(Status status) {
        this.status = status;
    }

    protected void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Payload getPayload() {
        return payload;
    }

    public Context getContext() {
        return payload.getContext();
    }

    public JSONObject getParameters() {
        return parameters;
    }

    public JSONObject getResult() {
        return result;
    }

    protected String getFunction() {
        return function;
    }

    protected String getReference() {
        return result.optString("ref");
    }

    public boolean is(String name) {
        return name.equals(function);
    }

    protected boolean isFunction(String name) {
        return is(name);
    }

    // ---- parameters ----

    public boolean has(String key) {
        return parameters.has(key);
    }

    /**
     * True when the key is there with a non-null value.
     */
    public boolean contains(String key) {
        return parameters.has(key) && !parameters.isNull(key);
    }

    /**
     * Null when the key is missing or null. Arrays and objects come back as their JSON text.
     */
    public String getS(String key) {
        if (parameters.isNull(key)) {
            return null;
        }
        return parameters.optString(key);
    }

    /**
     * Null when the key is missing or null.
     */
    public String optS(String key) {
        if (parameters.isNull(key)) {
            return null;
        }
        return parameters.optString(key);
    }

    public boolean getB(String key) {
        return parameters.optBoolean(key);
    }

    public int getI(String key) {
        return parameters.optInt(key);
    }

    protected long getL(String key) {
        return parameters.optLong(key);
    }

    public double getD(String key) {
        return parameters.optDouble(key, 0);
    }

    /**
     * The JSON array under key as strings; a plain string value gives a one-item list.
     */
    public ArrayList<String> getStringArray(String key) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = parameters.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        } else if (contains(key)) {
            list.add(getS(key));
        }
        return list;
    }

    public String[] getSimpleArray(String key) {
        ArrayList<String> list = getStringArray(key);
        return list.toArray(new String[0]);
    }

    /**
     * Turns a value that is either a JSON array text ("[\"a\",\"b\"]") or a comma separated text
     * ("a,b") into a list. Null gives an empty list.
     */
    protected ArrayList<String> getArray(String value) {
        if (value != null && value.trim().startsWith("[")) {
            ArrayList<String> list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(value.trim());
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.optString(i));
                }
                return list;
            } catch (Exception e) {
                // not an array after all: read it as a comma separated text
            }
        }
        return getComaArray(value);
    }

    /**
     * Splits a comma separated text, trimming each item and leaving out empty ones.
     */
    public static ArrayList<String> getComaArray(String value) {
        ArrayList<String> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        for (String one : value.split(",")) {
            String item = one.trim();
            if (item.length() > 0) {
                list.add(item);
            }
        }
        return list;
    }

    protected String concatArray(List list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (Object one : list) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(one);
            }
        }
        return sb.toString();
    }

    // ---- results of the vendor calls ----

    protected void returnBoolean(boolean value) {
        setSuccess(String.valueOf(value));
    }

    protected void notFound() {
        setFailure(ErrorTag.NotFound);
    }

    /**
     * A false result marks the call failed; a true one leaves the status as it is.
     */
    public boolean mustBeTrue(boolean value) {
        if (!value) {
            setFailure(ErrorTag.Unspecified, "the call returned false");
        }
        return value;
    }

    public void mustBeZero(int value) {
        if (value != 0) {
            setFailure(ErrorTag.Unspecified, "the call returned " + value);
        }
    }

    protected void mustBePositive(long value) {
        if (value <= 0) {
            setFailure(ErrorTag.Unspecified, "the call returned " + value);
        }
    }

    protected void mustBeNonNegative(long value) {
        if (value < 0) {
            setFailure(ErrorTag.Unspecified, "the call returned " + value);
        }
    }
}
