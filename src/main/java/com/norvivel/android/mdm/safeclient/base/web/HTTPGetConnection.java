/*
 * Performs one GET to the URL held by an HTTPParameterBase and returns the body as bytes. The
 * connection comes from HTTPPostConnection.autoconnect, so certificate pinning works the same way
 * as for POST. The parameter object writes its content to the connection before connect. After the
 * body is read, the parameter's requested response headers are filled in. Any status other than
 * 200 that still yields a readable body ends in HttpErrorException.
 */
package com.norvivel.android.mdm.safeclient.base.web;

import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

class HTTPGetConnection {

    private static final String TAG = Constants.TAG_PREFFIX + "HTGC";
    private final HTTPParameterBase _parameter;

    public HTTPGetConnection(HTTPParameterBase data) {
        _parameter = data;
    }

    /**
     * The streams and the connection are released in the finally block, whether the call returns
     * or throws.
     */
    public byte[] connect() throws HttpErrorException, CertificateException, KeyStoreException, IOException, InterruptedException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] baReturn = null;
        DataInputStream dis;
        HttpURLConnection connection = null;
        InputStream is = null;
        int iResponseCode = -1;
        try {
            URL url = new URL(_parameter.getURL());
            connection = HTTPPostConnection.autoconnect(url);
            connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "MDMClient/0.2A");
            Android11_Authentication.addAuthentication(connection);
            // This sets a JVM-wide system property, so it affects every later connection in the
            // process, not just this one.
            System.setProperty("http.keepAlive", "false");

            // Must run before connect, because the parameter may add request headers, and those
            // cannot change once the connection is established.
            _parameter.writeToStream(connection);

            connection.connect();
            // The status is read first. getInputStream then throws an IOException for codes of 400
            // and above, so those codes never reach the status check below.
            iResponseCode = connection.getResponseCode();
            connection.getResponseMessage();
            is = connection.getInputStream();
            dis = new DataInputStream(is);
            int iMessageLen;
            byte[] baMessage = new byte[1024];
            while ((iMessageLen = dis.read(baMessage, 0, baMessage.length)) >= 0) {
                baos.write(baMessage, 0, iMessageLen);
            }

            // Only keys the caller pre-seeded are looked up; a key missing from the response keeps
            // its earlier value.
            if (_parameter._headersToReceive != null) {
                Enumeration<String> keys = _parameter._headersToReceive.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String value = connection.getHeaderField(key);
                    if (value != null) {
                        _parameter._headersToReceive.put(key, value);
                    }
                }
            }

            // This check comes after the read, so headers are still captured for a non-200 code
            // such as 204 before the exception.
            if (iResponseCode != 200) {
                throw new HttpErrorException(iResponseCode);

            }

            baReturn = baos.toByteArray();

        } finally {
            if (connection != null && is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Log.w(TAG, ex.getMessage());
                }
            }
            if (connection != null) {
                InputStream es = connection.getErrorStream();
                if (es != null) {
                    try {
                        es.close();
                    } catch (IOException ex) {
                        Log.w(TAG, ex.getMessage());
                    }
                }
                connection.disconnect();
            }
            try {
                baos.close();
            } catch (IOException ex) {
                Log.w(TAG, ex.getMessage());
            }
        }

        return baReturn;
    }

}
