package com.norvivel.android.mdm.safeclient.base.web;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds an application/x-www-form-urlencoded body, keeping the parameters in the order they were
 * added. The built body can be kept and sent again later with addContent.
 */
public class HTTPURLParameter extends HTTPParameterBase {

    private static final String TAG = Constants.TAG_PREFFIX + "URLP";
    private final StringBuffer _body = new StringBuffer();

    public HTTPURLParameter(String serverURL) {
        super(serverURL);
    }

    public void addParameter(String parameterName, String value) throws UnsupportedEncodingException {
        if (_body.length() > 0) {
            _body.append('&');
        }
        _body.append(URLEncoder.encode(parameterName, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    /**
     * Appends a body that was already encoded, e.g. one saved from an earlier buildPost().
     */
    public void addContent(String content) {
        if (_body.length() > 0) {
            _body.append('&');
        }
        _body.append(content);
    }

    public StringBuffer buildPost() {
        return new StringBuffer(_body);
    }

    @Override
    public void writeToConsole() {
        AppLog.i(TAG, getURL() + " <= " + _body);
    }

    @Override
    public long writeToStream(HttpURLConnection connection) throws IOException {
        byte[] data = _body.toString().getBytes(StandardCharsets.UTF_8);
        // This must come before getOutputStream, because request properties cannot be set once
        // the connection is open.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        OutputStream os = connection.getOutputStream();
        try {
            os.write(data);
            os.flush();
        } finally {
            os.close();
        }
        return data.length;
    }
}
