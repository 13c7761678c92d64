package com.norvivel.android.mdm.safeclient.documents;

import android.os.Environment;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.filecommands.FileHelper;
import com.norvivel.android.mdm.safeclient.ui.JS;
import com.norvivel.android.mdm.safeclient.ui.WipeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class Ikarus {

    private static final String TAG = Constants.TAG_PREFFIX + "IKARUS";
    private static final String CONFIG_FILE_NAME = "ikarus.config";
    private final JSONObject config;
    private final JSONObject results;
    /**
     * Becomes 0 after a successful attempt and 411002 after a failed one. The latest attempt
     * decides it.
     */
    private int error;

    public Ikarus(JSONObject config) {
        this.config = config;
        this.results = new JSONObject();
    }

    /**
     * Writes the configuration text from the document's "configFile" field to a file, trying
     * locations in a fixed order and recording the outcome in results and error. The default
     * target is "ikarus.config" at the external storage root. An "outputFile" hint replaces it
     * when FileHelper.touch accepts the hint. Otherwise the hint's base name under the storage
     * root is tried. If writing to the chosen path fails, one more write goes to the public
     * Downloads folder under a timestamped name. A path that is written is registered with
     * WipeHelper.
     */
    public void execute() {
        String realFileContent = JS.s(this.config, "configFile");
        String realFileName = getConfigRootPath() + "/" + CONFIG_FILE_NAME;

        if (config.has("outputFile")) {
            // let's start trying to write wherever we were asked
            String hintedTarget = JS.s(this.config, "outputFile");
            // The hint is used as given only when FileHelper.touch returns true for it.
            if (FileHelper.touch(hintedTarget)) {
                realFileName = hintedTarget;
            } else {
                // fall back to the storage root with the same file name
                String redirected = getConfigRootPath() + "/" + new File(JS.s(this.config, "outputFile")).getName();
                // If this also fails, the default "ikarus.config" path stays in place.
                if (FileHelper.touch(redirected)) realFileName = redirected;
            }
        }

        // A successful first write returns here, so its results and error code are kept.
        if (attempt(realFileContent, realFileName)) return;

        // let's now append the current timestamp, and attempt, in the Downloads folder
        String parent = new File(realFileName).getParent();
        String name = new File(realFileName).getName();
        String downloadRelated = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        // Every ".config" in the name is removed before the suffix is added. So "ikarus.config"
        // becomes "ikarus_" plus a 14-digit local time plus ".config".
        String downloadTarget = downloadRelated + "/" + name.replace(".config", "") + "_" + timestamp + ".config";
        AppLog.i(TAG, "new file attempt:" + downloadTarget);
        // The return value is not checked. results and error now describe only this second
        // attempt.
        attempt(realFileContent, downloadTarget);
    }

    private boolean attempt(String realFileContent, String realFileName) {
        FileOutputStream file = null;
        boolean bResult = true;
        try {
            Log.w(TAG, "config file:" + realFileName);
            File f = new File(realFileName);
            file = new FileOutputStream(f);
            // getBytes() encodes with the platform default charset.
            file.write(realFileContent.getBytes());

            results.put("status", "success");
            // The file is registered for wiping only after its bytes were written without an
            // exception.
            WipeHelper.addFileToWipe(realFileName);

            setError(0);
            results.put("status", "success");
            results.put("message", realFileName);

        } catch (Throwable ex) {
            bResult = false;
            AppLog.w(TAG, ex.getMessage(), ex);
            try {
                setError(411002);
                results.put("status", "error");
                results.put("message", ex.toString());
            } catch (JSONException ignored) {
            }
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ex) {
                    try {
                        results.put("status", "error");
                        results.put("message", ex.toString());
                    } catch (JSONException ignored) {
                    }
                    setError(411002);
                }
            }
        }
        return bResult;
    }

    public final JSONObject getResults() {
        return this.results;
    }

    private String getConfigRootPath() {
        // This root is the external storage directory, not the public folder that AppConfiguration
        // writes to.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
