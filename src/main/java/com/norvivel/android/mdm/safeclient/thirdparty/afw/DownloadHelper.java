package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL into a file of the app: the cache folder for files used once (packages to
 * install), the files folder for files kept (images, vCards). A missing remote file throws
 * FileNotFoundException, as HttpURLConnection does for a 404.
 */
public class DownloadHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "DWNH";
    private static final int TIMEOUT_MS = 60000;

    public static File downloadToTempFile(String url, String name) throws IOException {
        return download(url, new File(ApplicationContext.getContext().getCacheDir(), name));
    }

    public static File downloadToPrivateFile(String url, String name) throws IOException {
        return download(url, new File(ApplicationContext.getContext().getFilesDir(), name));
    }

    private static File download(String url, File destination) throws IOException {
        AppLog.i(TAG, "downloading " + url + " to " + destination.getAbsolutePath());
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return destination;
    }
}
