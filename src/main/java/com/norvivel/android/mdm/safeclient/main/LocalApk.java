/*
 * Holds one APK entry: its format type (Legacy or Json), its JSON document and a file-command
 * cursor, all fixed at construction. mainDoc is the only mutable part; it stays null until
 * setMainDoc, which returns this for chaining.
 */
package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;

import org.json.JSONObject;

public class LocalApk {
    private JSONObject mainDoc;

    private final Type type;
    private final JSONObject doc;
    private final JSONCursor fileCommand;

    public LocalApk(Type t, JSONObject m, JSONCursor c) {
        type = t;
        doc = m;
        fileCommand = c;
    }

    public Type getType() {
        return type;
    }

    public JSONObject getDoc() {
        return doc;
    }

    public JSONCursor getFileCommand() {
        return fileCommand;
    }

    public JSONObject getMainDoc() {
        return mainDoc;
    }

    public LocalApk setMainDoc(JSONObject mainDoc) {
        this.mainDoc = mainDoc;
        return this;
    }

    public enum Type {Legacy, Json}
}
