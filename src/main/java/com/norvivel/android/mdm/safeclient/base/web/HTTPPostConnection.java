/*
 * Sends a POST built from an HTTPParameterBase and returns the response body as a string,
 * optionally reporting progress through VisualStatusHelper. connect gets the connection from
 * autoconnect and uses prepareRequest to set the method, timeouts and headers. The parameter's
 * writeToStream then writes the body, and connect reads the status, the body and the requested
 * response headers. HTTPGetConnection and HTTPSGet also obtain connections through build, so the
 * pinning choice made there applies to them too.
 */
package com.norvivel.android.mdm.safeclient.base.web;

import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.helpers.FlagHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.main.VisualStatus;
import com.norvivel.android.mdm.safeclient.main.VisualStatusHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;

public class HTTPPostConnection {

    private static final String TAG = Constants.TAG_PREFFIX + "HPST";
    private final HTTPParameterBase _parameter;
    /**
     * When true, each stage of connect is reported as a VisualStatus; otherwise the request runs
     * without status updates.
     */
    private final boolean general;

    public HTTPPostConnection(HTTPParameterBase data, boolean generalInventory) {
        _parameter = data;
        general = generalInventory;
    }

    /**
     * Only creates the connection object; no network contact happens until connect is called or a
     * stream is requested.
     */
    public static HttpURLConnection autoconnect(URL anUrl) throws IOException, CertificateException, KeyStoreException {
        return build(anUrl);
    }

    public static HttpURLConnection build(URL anUrl) throws IOException, CertificateException, KeyStoreException {
        HttpURLConnection connection;
        // With no pinning certificate the URL must be https, because the connection is cast to
        // HttpsURLConnection.
        if (Release.PINNING_CERTIFICATE != null) {
            connection = PinnedCertificateHelper.build(anUrl);
        } else {
            connection = (HttpsURLConnection) anUrl.openConnection();
        }
        return connection;
    }

    public String connect() throws CertificateException, KeyStoreException, IOException, InterruptedException, HttpErrorException {

        StringBuffer sbReturn = new StringBuffer();
        DataInputStream dis;
        HttpURLConnection connection = null;
        int iResponseCode = -1;
        InputStream is = null;
        try {
            long startTime = System.currentTimeMillis(); // measuring now
            showStatus(VisualStatus.ConnectingToServer);

            URL url = new URL(_parameter.getURL());

            connection = autoconnect(url);

            prepareRequest(connection);

            trace(connection); // for debugging

            showStatus(VisualStatus.SendingInventory);

            long writeLength = _parameter.writeToStream(connection);

            connection.connect();
            iResponseCode = connection.getResponseCode();

            showStatus(VisualStatus.ReceivingResponse);
            // perf data
            long finishTime = System.currentTimeMillis();
            // Covers opening the connection, writing the body and getting the status, but not
            // reading the response body.
            long totalTime = finishTime - startTime;

            // Codes outside 200 to 299 fail at once, without reading a body. Codes inside that
            // range are read and logged first.
            if (iResponseCode < 200 || iResponseCode > 299) {
                connection.disconnect();
                throw new HttpErrorException(iResponseCode);
            }

            is = connection.getInputStream();
            dis = new DataInputStream(is);

            // 1048576 / 1024 gives a 1024-byte read buffer.
            byte[] baMessage = new byte[HTTP.MINIMUM_PACKET_SIZE / 1024];
            // receive
            readData(sbReturn, dis, baMessage);

            readHeaders(connection);

            AppLog.i(TAG, "HTTP POST [ " + url + "=>" + writeLength + " bytes sent] returned in " + totalTime + " ms with HTTP code = " + iResponseCode + " and a reponse of " + sbReturn.length() + " bytes");

            // Any 2xx response clears the ServerUnstrusted flag, including one rejected just
            // below.
            FlagHelper.clear(Constants.Flags.ServerUnstrusted);

            // A 2xx code other than 200, for example 201, still throws, but only after its body
            // and headers were taken.
            if (iResponseCode != 200) {
                throw new HttpErrorException(iResponseCode);
            }

            return sbReturn.toString();

        } finally {
            // Only the input stream is closed here; the connection is disconnected only on the
            // non-2xx path above.
            if (connection != null && is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Log.w(TAG, ex.getMessage());
                }
            }
        }
    }

    private void showStatus(VisualStatus status) {
        if (general) {
            VisualStatusHelper.setStatus(status);
        }
    }

    private void trace(HttpURLConnection connection) {

        if (MDMWrapper.VERBOSE_POST) {
            _parameter.writeToConsole();
        }
    }


    private void readData(StringBuffer sbReturn, DataInputStream dis, byte[] baMessage) throws IOException {
        int iMessageLen;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Chunks are gathered as bytes and decoded once at the end, so a multi-byte character
        // split across two reads is still decoded whole.
        while ((iMessageLen = dis.read(baMessage, 0, baMessage.length)) > 0) {
            baos.write(baMessage, 0, iMessageLen);
        }
        // The whole body is decoded with the platform default charset.
        sbReturn.append(baos.toString());
    }


    private void prepareRequest(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);

        // Both timeouts are 60,000 ms; a stalled connect or read throws SocketTimeoutException out
        // of connect.
        connection.setReadTimeout(60 * 1000); // 60 sec
        connection.setConnectTimeout(60 * 1000); // 60 sec

        if (MDMWrapper.VERBOSE) {
            connection.setRequestProperty("Cookie", "XDEBUG_SESSION=netbeans-xdebug");
        }

        connection.setRequestProperty("User-Agent", "MDMClient/0.2A");

        Android11_Authentication.addAuthentication(connection);

        // JVM-wide property: it changes keep-alive for every later connection in the process.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Same header copy as in HTTPGetConnection: pre-seeded keys get the response value, and
     * headers absent from the response leave their key as it was.
     */
    private void readHeaders(HttpURLConnection connection) {
        // read headers available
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
    }
}
