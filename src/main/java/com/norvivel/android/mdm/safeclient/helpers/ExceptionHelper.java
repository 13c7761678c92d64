/*
 * Turns request failures into a user log entry and a numeric error code. Security-related
 * exceptions also raise the server-untrusted flag through FlagHelper, and HTTP errors supply their
 * own message and code. The two-argument overload lets a caller keep a code it has already chosen.
 */
package com.norvivel.android.mdm.safeclient.helpers;

import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.web.HttpErrorException;
import com.norvivel.android.mdm.safeclient.ui.UserLog;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class ExceptionHelper {
    public static int appendToLog(final Throwable ex) {

        boolean isSecurityError =
                (ex instanceof CertificateException) ||
                        (ex instanceof SSLPeerUnverifiedException) ||
                        (ex instanceof KeyStoreException) ||
                        (ex instanceof KeyManagementException) ||
                        (ex instanceof NoSuchAlgorithmException);
        if (isSecurityError) {
            FlagHelper.determine(Constants.Flags.ServerUnstrusted, true);
        }
        // Default code returned for anything that is not an HttpErrorException; the overload below
        // compares against this same value.
        int errorCode = 411002;
        String httpMessage=null;

        if (ex instanceof HttpErrorException) {
            HttpErrorException httpException = ((HttpErrorException) ex);
            httpMessage = httpException.buildMessage() + " (HTTP ERROR " + httpException.getResponseCode() + ")";
            errorCode = httpException.translateToMDMErrorCode();
        }
        String message = (httpMessage == null) ?
                "HTTP request FAILED: '" + ex.getMessage() + "'"
                :
                httpMessage;

        UserLog.append(UserLog.Type.ERROR, message);
        return errorCode;
    }

    public static int appendToLog(final Exception ex, int errorCode) {
        if (ex == null) {
            return errorCode;
        }
        int newCode = appendToLog(ex);
        // Only a caller code equal to the default is replaced, so appendToLog(ex, 500) still logs
        // ex but returns 500, while appendToLog(ex, 411002) returns whatever the HTTP exception
        // translated to.
        if (errorCode == 411002) {
            return newCode;
        }
        return errorCode;
    }

    public static void forTheRecord(Throwable t) {
        Log.w(Constants.TAG_PREFFIX, t);
    }
}
