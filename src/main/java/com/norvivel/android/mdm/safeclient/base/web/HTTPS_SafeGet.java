package com.norvivel.android.mdm.safeclient.base.web;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

/**
 * A GET that returns the status and the body for any status, reading the error stream when the
 * server answers with an error, so that the caller can look at the text of a 409.
 */
public class HTTPS_SafeGet {

    private static final String TAG = Constants.TAG_PREFFIX + "HSGT";

    public HttpResonse connect(String urlStr) throws IOException, CertificateException, KeyStoreException {
        HttpURLConnection connection = HTTPPostConnection.build(new URL(urlStr));
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setReadTimeout(60 * 1000);
        connection.setConnectTimeout(60 * 1000);
        connection.setRequestProperty("User-Agent", "MDMClient/0.2A");
        Android11_Authentication.addAuthentication(connection);
        System.setProperty("http.keepAlive", "false");

        int code = connection.getResponseCode();
        InputStream is = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (is != null) {
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, read);
                }
            } finally {
                is.close();
            }
        }
        AppLog.i(TAG, "HTTP GET [" + urlStr + "] returned HTTP code = " + code + " and " + baos.size() + " bytes");
        return new HttpResonse(code, baos.toByteArray());
    }
}
