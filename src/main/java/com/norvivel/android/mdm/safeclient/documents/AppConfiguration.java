/*
 * Writes a text file supplied in a command document into the folder returned by
 * Util.getPublicFolder() and records the outcome as a status JSON. execute() reads "fileName" and
 * "fileContent", rejects any name whose canonical path falls outside that folder, and writes the
 * content. Any failure, including a missing key or a rejected name, becomes status "error" with
 * the exception text. getResults() holds the outcome once execute() has run.
 */
package com.norvivel.android.mdm.safeclient.documents;

import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class AppConfiguration {
    private final JSONObject config;
    private final JSONObject results;
    private static final String TAG = Constants.TAG_PREFFIX + "Configuration";

    public AppConfiguration(JSONObject config) {
        this.config = config;
        this.results = new JSONObject();
    }

    public void execute() {
        FileWriter file = null;
        try {
            String fileContent = config.getString("fileContent");
            String fileName = config.getString("fileName");

            // The path is joined as plain text, so a fileName containing "../" can still point
            // elsewhere until the canonical check below resolves it.
            String realFileName = getConfigRootPath() + "/" + fileName;
            File target = new File(realFileName);
            // For example, base "/sdcard/pub" with fileName "../x" resolves to "/sdcard/x", which
            // fails the prefix test and ends as an error report.
            if (!isInside(new File(getConfigRootPath()), target)) {
                throw new IOException("invalid file name: " + fileName);
            }
            file = new FileWriter(target);
            file.write(fileContent);
            results.put("status", "success");
        } catch (Throwable ex) {
            AppLog.w(TAG, ex.getMessage(), ex);
            try {
                results.put("status", "error");
                results.put("message", ex.toString());
            } catch (JSONException ignored) {
            }
        } finally {
            // A failure on close is only logged and leaves the status already written in results
            // unchanged.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }
    }

    public final JSONObject getResults() {
        return this.results;
    }

    private String getConfigRootPath() {
        return Util.getPublicFolder().getAbsolutePath();
    }

    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling such as "/sdcard/pub2/a" from matching base
        // "/sdcard/pub".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return target.getCanonicalPath().startsWith(prefix);
    }
}
