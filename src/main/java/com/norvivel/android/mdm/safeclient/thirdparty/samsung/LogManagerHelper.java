/*
 * Manages a temporary file in the app cache directory and builds small JSON pieces for log
 * settings. fill creates the file, opens it, and always deletes it in a finally block; any failure
 * makes fill return null instead of an object. push copies a file's lines into a JSON array, and
 * buildBasic builds an enabled/level object whose level text comes from toString.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.os.ParcelFileDescriptor;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.filecommands.FileHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManagerHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "LMH";

    public static JSONObject fill() {
        try {
            JSONObject object = new JSONObject();
            JSONArray arrayForLogs = new JSONArray();
            // The prefix is the current time in milliseconds plus ".log". createTempFile adds a
            // random part and, because the suffix is null, the default ".tmp" suffix, giving a
            // name like "<millis>.log<random>.tmp".
            File file = tmpFile();
            // The file is opened with create, truncate and read-write flags. Try-with-resources
            // closes the descriptor before the finally block deletes the file.
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            } finally {
                safeDelete(file);
            }


            return object;

        } catch (Throwable t) {
        }
        // Reached only after a Throwable, such as a temp file that could not be created.
        return null;
    }

    private static File tmpFile() throws IOException {
        return File.createTempFile(System.currentTimeMillis() + ".log", null, MDMWrapper.getInstance().getAppContext().getCacheDir());
    }

    /**
     * Adds the file's lines to the array in order, using the platform default charset. Read errors
     * are swallowed and keep the lines already added, and the stream is closed in finally even if
     * the reader fails.
     */
    private static void push(JSONArray array, File file) {
        InputStream is = null;
        try {
            is = Files.newInputStream(file.toPath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            do {
                line = reader.readLine();
                array.put(line);
            } while (line != null);
            reader.close();


        } catch ( Exception e) {

        } finally {
            if( is != null ) {
                try {
                    is.close();
                }  catch ( IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletion failures are logged and not rethrown, so cleanup in fill's finally block never
     * replaces fill's result.
     */
    private static void safeDelete(File file) {
        try {
            FileHelper.delete(file);
        } catch (Throwable t) {
            AppLog.w(TAG, "can't delete temp file");
        }
    }

    /**
     * Returns a new, empty JSONObject on every call.
     */
    public static JSONObject addDeviceConfiguration() {
        JSONObject result = new JSONObject();
        return result;
    }

    /**
     * For example, buildBasic(x, true) gives {"enabled":true,"level":"unknown"}, since toString
     * gives the same text for every argument.
     */
    private static JSONObject buildBasic(int encryption, boolean setLogManagerConstraints) throws JSONException {
        JSONObject volume = new JSONObject();
        volume.put("enabled", setLogManagerConstraints);
        volume.put("level", toString(encryption));
        return volume;
    }

    /**
     * Returns "unknown" for any value.
     */
    private static String toString(int encryption)  {
        return "unknown";
    }
}
