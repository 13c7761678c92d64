/*
 * Base for request bodies: it holds the target URL, and subclasses write their content into a
 * connection before it connects.
 */
package com.norvivel.android.mdm.safeclient.base.web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Hashtable;

public abstract class HTTPParameterBase {

    /**
     * Callers put the wanted header names in as keys; the connection classes replace each value
     * with the response header of that name.
     */
    public Hashtable<String, String> _headersToReceive = null;
    final String _url;

    HTTPParameterBase(String serverURL) {
        _url = serverURL;
    }

    public String getURL() {
        return _url;
    }

    public abstract void writeToConsole();

    public abstract long writeToStream(HttpURLConnection connection) throws IOException, InterruptedException;

}
