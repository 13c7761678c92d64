/*
 * Supplies the Authorization header value for server requests. getAuthentication first tries the
 * token written by save, which already carries the "Bearer " prefix. Failing that, it builds
 * "Bearer <id>" from device_unique_id inside the "response" object of the stored enrollment
 * response. The add methods set the header only when a value was found. HTTPGetConnection,
 * HTTPPostConnection and HTTPSGet call addAuthentication before connecting.
 */
package com.norvivel.android.mdm.safeclient.base.web;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.ui.JS;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Provides the token that is added as "Authorization" header
 * to the communications with the server: the stored token if
 * there is one, otherwise the device id of the enrollment response.
 */
public class Android11_Authentication {

    private static final String TAG = Constants.TAG_PREFFIX + "A11A";

    /**
     * Any exception along the way, for example from parsing the stored enrollment text as JSON, is
     * logged and becomes null, so callers then send no header. When neither source yields a token,
     * the stored value is returned as read, which may be null.
     */
    public static String getAuthentication()
    {
        try
        {
            String auth = MDM.DB().getString(Constants.Keys.AuthToken.name(), null);

            if (!StringHelper.isEmpty(auth))
            {
                return auth;
            }
            // Use the Enrollment Device ID
            String strWebResponse = MDMWrapper.loadString(ApplicationContext.getContext(), Constants.Flags.Enrollment.toString());
            if (strWebResponse != null) {
                JSONObject request = new JSONObject(strWebResponse);
                JSONObject response = JS.doc(request, "response");
                String token = JS.s(response, "device_unique_id");
                if (token.length() > 0) {
                    return "Bearer " + token;
                }
            }
            return auth;
        }
        catch (Throwable ex)
        {
            AppLog.w(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    public static void addAuthentication(HttpURLConnection connection)
    {
        String auth = getAuthentication();
        if (auth != null) {
            connection.setRequestProperty("Authorization", auth);
        }
    }
    /**
     * Same as addAuthentication, but it accepts any URLConnection, not only HTTP ones.
     */
    public static void addAuthenticationV2(URLConnection connection)
    {
        String auth = getAuthentication();
        if (auth != null) {
            connection.setRequestProperty("Authorization", auth);
        }
    }

    // Stores the token issued by the server, or removes it when empty
    public static void save(String bearerToken)
    {
        if (StringHelper.isEmpty(bearerToken))
        {
            MDM.DB().remove(Constants.Keys.AuthToken.name());
        }
        else {
            // The prefix is stored with the token so that getAuthentication can return it
            // unchanged.
            MDM.DB().setString(Constants.Keys.AuthToken.name(), "Bearer " + bearerToken);
        }
    }
}
