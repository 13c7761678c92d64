/*
 * Runs GET requests to a given URL through HTTPPostConnection.build, so pinning matches the POST
 * path, and adds the Authorization header. connect returns the whole body, while
 * connectDiscardContent reads the bytes and counts them without keeping them. Both treat any
 * status other than 200 as a failure. On a failure they drain the connection's error stream and
 * throw an MDMHTTPConnectionException carrying the message, the response message and the status
 * code. The code stays -1 if no status was received.
 */
package com.norvivel.android.mdm.safeclient.base.web;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.exceptions.MDMHTTPConnectionException;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPSGet {

    private static final String TAG = Constants.TAG_PREFFIX + "HTTPS";

    public byte[] connect(String urlStr) throws Exception {
        DataInputStream dis;
        HttpURLConnection connection = null;
        String strResponseMessage = "";
        InputStream errorStream = null;
        InputStream is = null;
        int iResponseCode = -1;
        try {
            // The try-with-resources closes the buffer after the return value has been copied out
            // of it.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                URL url = new URL(urlStr);
                connection = HTTPPostConnection.build(url);
                connection.setRequestMethod("GET");
                // No request body is sent, unlike HTTPGetConnection, which lets its parameter
                // write to the connection.
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "MDMClient/0.2A");
                Android11_Authentication.addAuthentication(connection);
                System.setProperty("http.keepAlive", "false");

                connection.connect();
                iResponseCode = connection.getResponseCode();
                // The code and message are captured before getInputStream, which throws for codes
                // of 400 and above, so the wrapped exception still carries them; a 404, for
                // example, arrives with code 404.
                strResponseMessage = connection.getResponseMessage();
                is = connection.getInputStream();
                dis = new DataInputStream(is);
                int iMessageLen;

                byte[] baMessage = new byte[1024];

                while ((iMessageLen = dis.read(baMessage, 0, baMessage.length)) >= 0) {
                    baos.write(baMessage, 0, iMessageLen);
                }
                // Reached for codes below 400 other than 200, such as 204; the handler below
                // catches this exception and wraps it like any other.
                if (iResponseCode != 200) {
                    throw new Exception("Invalid response code (HTTP CODE = " + iResponseCode + ")!");
                }
                return baos.toByteArray();
            }
        } catch (Exception ex) {
            // drain the error stream before reporting the failure
            ByteArrayOutputStream errorContent = new ByteArrayOutputStream();
            try {
                if (connection != null) {
                    try {
                        errorStream = connection.getErrorStream();
                        if (errorStream != null) {
                            byte[] baError = new byte[4096];
                            int iErrorLen;
                            while ((iErrorLen = errorStream.read(baError)) > 0) {
                                errorContent.write(baError, 0, iErrorLen);
                            }
                        }
                    } catch (IOException ioe) {
                        // If reading the error stream fails, this exception, with the read failure
                        // as its cause, leaves the method instead of the wrapped one, after the
                        // finally below closes the stream.
                        throw new Exception("Failed to read error stream, reason = " + ioe.getMessage(), ioe);
                    }
                }
            } finally {
                if (errorStream != null) {
                    errorStream.close();
                }
            }
            // Wraps every failure of the try block, including the status check, so callers see one
            // exception type.
            throw new MDMHTTPConnectionException("Failed to send HTTP GET '" + ex.getMessage() + "'", strResponseMessage,
                    iResponseCode, ex);
        } finally {
            // The body stream is closed on both success and failure whenever it was opened.
            if (connection != null && is != null) {
                is.close();
            }
        }
    }


    /**
     * Same request and error handling as connect, but it returns only the body length in bytes.
     * Example: a 2,500-byte body read in chunks of at most 1024 bytes sums to 2500.
     */
    public long connectDiscardContent(String urlStr) throws Exception {
        AppLog.i(TAG, "connectDiscardContent:" + urlStr);
        long lReturn = 0;
        DataInputStream dis;
        HttpURLConnection connection = null;
        String strResponseMessage = "";
        InputStream errorStream = null;
        InputStream is = null;
        int iResponseCode = -1;
        try {
            URL url = new URL(urlStr);
            connection = HTTPPostConnection.build(url);
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "MDMClient/0.2A");
            Android11_Authentication.addAuthentication(connection);
            System.setProperty("http.keepAlive", "false");

            connection.connect();
            iResponseCode = connection.getResponseCode();
            strResponseMessage = connection.getResponseMessage();
            is = connection.getInputStream();
            dis = new DataInputStream(is);
            int iMessageLen;

            byte[] baMessage = new byte[1024];

            // Read sizes vary with the network; only their total is kept.
            while ((iMessageLen = dis.read(baMessage, 0, baMessage.length)) >= 0) {
                lReturn += iMessageLen;
            }
            if (iResponseCode != 200) {
                throw new Exception("Invalid response code (HTTP CODE = " + iResponseCode + ")!");
            }

            return lReturn;
        } catch (Exception ex) {
            // drain the error stream before reporting the failure
            ByteArrayOutputStream errorContent = new ByteArrayOutputStream();
            try {
                if (connection != null) {
                    try {
                        errorStream = connection.getErrorStream();
                        if (errorStream != null) {
                            byte[] baError = new byte[4096];
                            int iErrorLen;
                            while ((iErrorLen = errorStream.read(baError)) > 0) {
                                errorContent.write(baError, 0, iErrorLen);
                            }
                        }
                    } catch (IOException ioe) {
                        throw new Exception("Failed to read error stream, reason = " + ioe.getMessage(), ioe);
                    }
                }
            } finally {
                if (errorStream != null) {
                    errorStream.close();
                }
            }
            throw new MDMHTTPConnectionException("Failed to send HTTP GET '" + ex.getMessage() + "'", strResponseMessage,
                    iResponseCode, ex);
        } finally {
            if (connection != null && is != null) {
                is.close();
            }
        }
    }
}
