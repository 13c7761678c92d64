/*
 * Sends JSON requests to the MDM server over HttpURLConnection and derives the server URLs and the
 * Authorization header those requests use. The authenticated POST helpers write the body as UTF-8,
 * read the whole response, and accept it only when the HTTP status is 200 and the JSON field
 * "status" equals "success". They differ in timeouts (60 or 30 seconds), in whether a null
 * Authorization header is skipped, and in how failure surfaces: null from post, a plain Exception
 * from postInternal and postInternalWithAuth, and a coded ServiceException from postRaw. Every
 * endpoint getter reads the "server_url" record from MDMWrapper's DB, so that record must be
 * stored before any of them is called.
 */
package com.norvivel.android.mdm.safeclient.base.tools;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.web.Android11_Authentication;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Holds no instance state: every member is static and each request opens its own connection.
 */
public class WebServicesHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "WSH";

    /**
     * Never throws; any failure from postInternal, including a null json, is logged and turned
     * into a null return, so callers must null-check the result.
     */
    public static JSONObject post(String url, JSONObject json, String authorization) {
        try {
            return WebServicesHelper.postInternal(url, json, authorization);
        } catch (Throwable e) {
            // the authorization header carries the session key and is not logged
            AppLog.w(TAG, "FAIL POST[" + url + "," + WebServicesHelper.toJson(json) + ","
                    + (authorization == null ? null : "***") + "] ERROR:" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Unlike post, failures reach the caller as a ServiceException whose code tells them apart: 0
     * for transport or parse errors, the server's errorCode, or the HTTP status.
     */
    public static JSONObject postRaw(String url, JSONObject json, String authorization) throws ServiceException {
        return WebServicesHelper.postInternalRaw(url, json, authorization);
    }


    /**
     * Used only for logging, so a null body still yields a readable log line instead of a second
     * exception inside the catch block.
     */
    private static String toJson(JSONObject json) {
        if (json == null) {
            return "<NULL>";
        } else {
            return json.toString();
        }
    }

    /**
     * json must be non-null because its text is taken before any connection is made. The
     * Authorization header is set even when authentication is null.
     */
    static private JSONObject postInternal(String url, JSONObject json, String authentication) throws Throwable {

        String urlParameters = json.toString();
        URL obj = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) obj.openConnection();
        urlConnection.setDoOutput(true);

        urlConnection.setRequestProperty("Authorization", authentication);
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");

        urlConnection.setRequestMethod("POST");

        urlConnection.setUseCaches(false);
        urlConnection.setReadTimeout(60000);
        urlConnection.setConnectTimeout(60000);
        urlConnection.connect();

        OutputStream outStream = urlConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
        writer.write(urlParameters);
        writer.close();
        outStream.close();

        // Lines are appended without separators; this is harmless for JSON but drops line breaks
        // inside the body.
        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        int httpCode = urlConnection.getResponseCode();
        if (httpCode == 200) {
            JSONObject jSON = new JSONObject(sb.toString());
            // A missing "status" becomes "" and counts as failure; a missing errorCode is reported
            // as -1, so a body of {"status":"error"} gives "web service error code:-1".
            String code = jSON.optString("status", "");
            if (!code.equals("success")) {
                int errorCode = jSON.optInt("errorCode", -1);
                throw new Exception("web service error code:" + errorCode);
            }
            return jSON;
        } else {
            throw new Exception("http status code:" + httpCode);
        }
    }

    /**
     * Builds the header through buildAuth on each call, so a changed session key takes effect on
     * the next request.
     */
    public static JSONObject postInternal(String url, String json) throws Throwable {
        String authentication = buildAuth();
        return WebServicesHelper.postInternalWithAuth(url, json, authentication);
    }

    public static JSONObject postInternalWithAuth(String url, String json, String authentication) throws Throwable {
        if (Release.VERBOSE) {
        }
        URL obj = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) obj.openConnection();
        urlConnection.setDoOutput(true);

        // A null authentication sends the request with no Authorization header at all, unlike
        // postInternal above.
        if (authentication != null) {
            urlConnection.setRequestProperty("Authorization", authentication);
        }

        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");

        urlConnection.setRequestMethod("POST");

        urlConnection.setUseCaches(false);
        urlConnection.setReadTimeout(30000);
        urlConnection.setConnectTimeout(30000);
        urlConnection.connect();

        OutputStream outStream = urlConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
        writer.write(json);
        writer.close();
        outStream.close();

        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        int httpCode = urlConnection.getResponseCode();
        // Logs the full response body only when Release.VERBOSE is set.
        if (Release.VERBOSE) {
            AppLog.i(TAG, "Code:" + httpCode + " Body:" + sb);
        }
        if (httpCode == 200) {
            JSONObject jSON = new JSONObject(sb.toString());
            String code = jSON.optString("status", "");
            if (!code.equals("success")) {
                int errorCode = jSON.optInt("errorCode", -1);
                throw new Exception("web service error code:" + errorCode);
            }
            return jSON;
        } else {
            throw new Exception("http status code:" + httpCode);
        }
    }

    /**
     * Reads getIMEI from an MDMDeviceInfo built on the wrapper's app context; that call's
     * exception propagates to buildAuth.
     */
    public static String getMDMId() throws Exception {
        return new MDMDeviceInfo(MDMWrapper.getInstance().getAppContext()).getIMEI();
    }

    public static String getSessionKey() {
        // Prefers the key stored under LastSentSessionKey in the DB, passing the wrapper's current
        // session key as the fallback argument.
        return MDMWrapper.getInstance().getDB().getString(Constants.Keys.LastSentSessionKey.name(), MDMWrapper.getInstance().getSessionKey());
    }

    public static String getMobileServiceEndPoint() throws Exception {
        JSONObject object = MDMWrapper.getInstance().getDB().find("server_url");
        if (object == null) {
            throw new Exception("Invalid server URL json object");
        }
        // getString throws if the record has no "url" field, so a malformed record fails here
        // rather than producing a bad URL.
        String url = object.getString("url");
        // Normalises to one "/mobile" suffix: both "srv" and "srv/mobile" become
        // "srv/mobile/service.php".
        if (!url.endsWith("/mobile")) {
            url += "/mobile";
        }
        return url + "/service.php";
    }

    public static String getGpsEndPoint() throws Exception {
        JSONObject object = MDMWrapper.getInstance().getDB().find("server_url");
        if (object == null) {
            throw new Exception("Invalid server URL json object");
        }
        String url = object.getString("url");
        // Same normalisation as the mobile endpoint: "srv" and "srv/mobile" both give
        // "srv/mobile/gps.php".
        if (!url.endsWith("/mobile")) {
            url += "/mobile";
        }
        return url + "/gps.php";
    }

    public static String getSPSServiceEndPoint() throws Exception {
        JSONObject object = MDMWrapper.getInstance().getDB().find("server_url");
        if (object == null) {
            throw new Exception("Invalid server URL json object");
        }
        String url = object.getString("url");
        // Strips "/mobile" instead of adding it: "srv/mobile" becomes "srv/ssp/" and "srv" becomes
        // "srv/ssp/". The replace acts on every occurrence in the string, not only on the suffix.
        if (url.endsWith("/mobile")) {
            url = url.replace("/mobile", "");
        }
        return url + "/ssp/";
    }

    /**
     * Any non-null value from Android11_Authentication wins outright; otherwise the header takes
     * the form "7PMDM <device id> <session key>", built from getMDMId and getSessionKey.
     */
    public static String buildAuth() throws Exception {
        String authentication = Android11_Authentication.getAuthentication();
        if (authentication != null) {
            return authentication;
        }
        return "7PMDM " + WebServicesHelper.getMDMId() + " " + WebServicesHelper.getSessionKey();
    }

    /**
     * Despite its name, it sends no Authorization header: it performs a plain URL.openStream read
     * of the whole body in 8192-byte chunks.
     */
    public static JSONObject getInternalWithAuth(String url) throws Throwable {
        URL extractUrl = new URL(url);
        ByteArrayOutputStream imageData = new ByteArrayOutputStream();
        InputStream inStream = extractUrl.openStream();
        try {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = inStream.read(chunk)) != -1) {
                imageData.write(chunk, 0, read);
            }
        } finally {
            inStream.close();
        }
        // Decoding happens once, after all bytes are collected, so a multi-byte UTF-8 character
        // split across two chunks is still decoded correctly.
        return new JSONObject(new String(imageData.toByteArray(), StandardCharsets.UTF_8));
    }

    /**
     * Sends no Authorization header and never inspects the "status" field, so a 200 response with
     * any JSON object is returned as is.
     */
    public static JSONObject postInternalBasic(String server, String jSON) throws Throwable {
        StringBuilder result = new StringBuilder();
        HttpURLConnection urlConnection = null;
        URL mServerURL = new URL(server);
        urlConnection = (HttpURLConnection) mServerURL.openConnection();
        urlConnection.setReadTimeout(30000);
        urlConnection.setConnectTimeout(30000);
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoInput(true);

        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setDoOutput(true);

        OutputStream outStream = urlConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
        writer.write(jSON);
        writer.flush();
        writer.close();
        outStream.close();

        // The status is checked before the body is read, so a non-200 reply throws without its
        // body being parsed.
        int httpCode = urlConnection.getResponseCode();
        if (httpCode != 200) {
            throw new Exception("Invalid http returned code:" + httpCode);
        }

        // No charset is given here, so the response is decoded with the platform default charset,
        // while the request body above is written as UTF-8.
        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

        String inputLine;

        while ((inputLine = in.readLine()) != null) {
            result.append(inputLine);
        }
        JSONObject jso = new JSONObject(result.toString());
        return jso;
    }


    /**
     * Every problem up to parsing, whether connection, I/O or a non-JSON body, becomes
     * ServiceException "EXCEPTION_<message>" with code 0 after being logged. Only a parsed body
     * reaches the status checks below.
     */
    static private JSONObject postInternalRaw(String url, JSONObject json, String authentication) throws ServiceException {

        long start = System.currentTimeMillis();
        int httpCode;
        JSONObject jSON;
        try {
            String urlParameters = json.toString();
            URL obj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) obj.openConnection();
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Authorization", authentication);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            urlConnection.setRequestMethod("POST");

            urlConnection.setUseCaches(false);
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.connect();

            OutputStream outStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
            writer.write(urlParameters);
            writer.close();
            outStream.close();

            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            httpCode = urlConnection.getResponseCode();
            // The body is parsed before the HTTP status is checked, so a non-JSON reply ends in
            // the catch block even when the status is not 200.
            jSON = new JSONObject(sb.toString());
            long stop = System.currentTimeMillis();
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
            long stop = System.currentTimeMillis();
            throw new ServiceException("EXCEPTION_" + t.getLocalizedMessage(), 0);
        }
        // With HTTP 200 and {"status":"error","errorCode":12}, the caller gets "SERVER_CODE_12"
        // with code 12; an HTTP 500 that parsed as JSON gives "HTTP_CODE_500" with code 500.
        if (httpCode == 200) {

            String code = jSON.optString("status", "");
            if (!code.equals("success")) {
                int errorCode = jSON.optInt("errorCode", -1);
                throw new ServiceException("SERVER_CODE_" + errorCode, errorCode);
            }
            return jSON;
        } else {
            throw new ServiceException("HTTP_CODE_" + httpCode, httpCode);
        }

    }

}
