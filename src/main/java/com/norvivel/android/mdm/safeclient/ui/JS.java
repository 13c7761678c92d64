/*
 * Null-tolerant helpers around org.json: parsing that falls back to an empty object (or null for
 * arrays), typed getters that return "", 0, 0.0, false or fresh empty containers instead of
 * throwing, and put helpers that print or drop JSONException. Callers can chain doc, array, child
 * and the typed getters without null checks, but the fallback containers are detached, so writing
 * into them never changes the source document.
 */
package com.norvivel.android.mdm.safeclient.ui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JS {
    /**
     * Does nothing if the object, key or value is null; a JSONException from put, such as for a
     * non-finite number, is dropped without trace.
     */
    private static  void safePut(JSONObject j, String key, Object v) {
        if (v != null && key != null && j != null) {
            try {
                j.put(key, v);
            } catch (JSONException e) {

            }
        }
    }
    private static  void safePutException(JSONObject j, Throwable e) {
        if (e != null && j != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            safePut(j, "trace", sw.toString());
        }
    }
    /**
     * Null and malformed text both give an empty object, and catching Throwable means no parse
     * error reaches the caller.
     */
    public static JSONObject parse(String s) {
        try {
            if (s == null) {
                return new JSONObject();
            } else {
                return new JSONObject(s);
            }
        }
        catch(Throwable throwable) {
            return new JSONObject();
        }
    }
    /**
     * Unlike parse, null or malformed text gives null rather than an empty array, so the result
     * needs a null check; count treats null as zero.
     */
    public static JSONArray safeParseArray(String s) {
        if (s == null) {
            return null;
        } else {
            try {
                return new JSONArray(s);
            } catch (JSONException e) {

            }
            return null;
        }
    }

    /**
     * An out-of-range index or a non-object element gives an empty object; the array itself must
     * be non-null, since only JSONException is caught.
     */
    public static JSONObject safeGet(JSONArray array, int i) {
        try {
            return array.getJSONObject(i);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
    /**
     * Nests the parsed text as an object under tag; malformed text leaves doc unchanged.
     */
    public static void putAsObject(JSONObject doc, String tag, String json_string) {
        if (json_string == null || doc == null) {
            return;
        }
        try {
            doc.put(tag, new JSONObject(json_string));
        } catch (JSONException e) {

        }
    }

    /**
     * Appends the value under key, separated from earlier text by two spaces. Example: empty
     * buffer, j = {"a":1,"b":"x"}, appending a then b gives "1  x"; an absent key adds nothing.
     */
    public static void append(StringBuffer sb, JSONObject j, String key) throws JSONException {
        if (sb == null || j == null || key == null) {
            return;
        }
        if (j.has(key)) {
            if (sb.length() > 0) {
                sb.append("  ");
            }
            sb.append(j.get(key));
        }
    }


    public static String[] toStringArray(JSONArray j) throws JSONException {
        String[] toret = new String[j.length()];
        for(int i=0; i<j.length();i++) {
            toret[i] = j.getString(i);
        }
        return toret;
    }
    /**
     * A missing key or a non-object value gives a new empty object that is not inserted into root.
     */
    public static JSONObject doc(JSONObject root, String key) {
        if (root == null || key == null) {
            return new JSONObject();
        }
        JSONObject j = root.optJSONObject(key);
        return j == null ? new JSONObject() : j;
    }

    public static JSONObject doc(JSONObject root, String key, JSONObject defaultValue) {
        if (root == null || key == null) {
            return defaultValue;
        }
        JSONObject j = root.optJSONObject(key);
        return j == null ? defaultValue : j;
    }
    public static JSONArray array(JSONObject source, String tag) {
        if (source == null || tag == null) {
            return new JSONArray();
        }
        JSONArray doc = source.optJSONArray(tag);
        return doc == null ? new JSONArray() : doc;
    }
    /**
     * Negative indexes return early; indexes past the end or non-object elements also give an
     * empty object through optJSONObject.
     */
    public static JSONObject child(JSONArray source, int index) {
        if (source == null || index<0) {
            return new JSONObject();
        }
        JSONObject doc = source.optJSONObject(index);
        return doc == null ? new JSONObject() : doc;
    }
    public static long l(JSONObject j, String key) {
        if (j == null) {
            return 0;
        } else {
            return j.optLong(key);
        }
    }
    public static int i( JSONObject j, String key) {
        if (j == null) {
            return 0;
        } else {
            return j.optInt(key);
        }
    }
    /**
     * Boolean values yield "" rather than "true" or "false"; for a missing key get throws, the
     * exception is swallowed and optString supplies "". Numbers come back as their text.
     */
    public static String s( JSONObject j, String key) {
        if (j == null || key == null) {
            return "";
        }
        try {
            if (j.get(key) instanceof Boolean) {
                return "";
            }
        } catch (JSONException emore) {
        }
        return j.optString(key, "");
    }
    public static boolean b( JSONObject j, String key) {
        if (j == null || key == null) {
            return false;
        } else {
            return j.optBoolean(key);
        }
    }
    public static int count(JSONArray j) {
        return j == null ? 0 : j.length();
    }


    /**
     * Reads through s, so missing, boolean or non-numeric values end in a parse failure and 0.0.
     * Example: {"v":"2.5"} gives 2.5, {"v":true} gives 0.0.
     */
    public static float f(JSONObject j, String key) {
        String value = s(j, key);
        try {
            return Float.parseFloat(value);
        } catch (Throwable e) {

        }
        return (float)0.0;
    }

    /**
     * Non-object elements are skipped after printing the exception, so the list can be shorter
     * than the array: [{"a":1}, 3] yields one element.
     */
    public static ArrayList<JSONObject> list(JSONObject j, String key) {
        ArrayList<JSONObject> toret = new ArrayList<>();
        if (j == null) {
            return toret;
        }
        JSONArray ja = j.optJSONArray(key);
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                try {
                    toret.add(ja.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return toret;
    }
    public static ArrayList<JSONObject> list(JSONArray j) {
        ArrayList<JSONObject> toret = new ArrayList<>();
        if (j != null) {
            for (int i = 0; i < j.length(); i++) {
                try {
                    toret.add(j.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return toret;
    }

    public static void putS(JSONObject j, String key, String value) {
        if (j == null) {
            j = new JSONObject();
        }
        try {
            j.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void putB(JSONObject j, String key, boolean value) {
        if (j == null) {
            j = new JSONObject();
        }
        try {
            j.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void putL(JSONObject j, String key, long value) {
        if (j == null) {
            j = new JSONObject();
        }
        try {
            j.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void putO(JSONObject j, String key, Object value) {
        if (j == null) {
            return;
        }
        try {
            j.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
