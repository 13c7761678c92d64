package com.norvivel.android.mdm.safeclient.filecommands;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Small files of the app. A plain name is a file in the app's private files folder, an absolute
 * path is taken as it is.
 */
public class FileTools {
    private static final String TAG = Constants.TAG_PREFFIX + "FTLS";

    public static File getFile(String name) {
        if (name.startsWith("/")) {
            return new File(name);
        }
        return new File(ApplicationContext.getContext().getFilesDir(), name);
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static String readFileContents(String name) {
        File file = getFile(name);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLog.w(TAG, "can't read " + name, e);
            return null;
        }
    }

    public static String loadString(String name) {
        return readFileContents(name);
    }

    public static void saveString(String name, String content) throws IOException {
        try (OutputStream out = new FileOutputStream(getFile(name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Deletes the file if it is there; never throws.
     */
    public static void safeDelete(String name) {
        try {
            File file = getFile(name);
            if (file.exists() && !file.delete()) {
                AppLog.w(TAG, "can't delete " + name);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "can't delete " + name, t);
        }
    }

    public static void copy(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
