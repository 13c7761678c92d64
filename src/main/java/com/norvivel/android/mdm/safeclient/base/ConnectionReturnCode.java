/*
 * The result of a connection attempt: a fixed outcome code plus an optional exception. trace()
 * logs that exception, if there is one, and returns the same object so calls can be chained.
 * convert() turns a result into text and gives an empty string for null.
 */
package com.norvivel.android.mdm.safeclient.base;

import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

public class ConnectionReturnCode  {
    private static final String TAG = Constants.TAG_PREFFIX + "ConnectionReturnCode";
    public static enum Code {
        CONNECTION_NOT_NECESSARY, SUCCESS, PARSING_ERROR, NON_SPECIFIED_EXCEPTION, QUEUED, CONNECTION_SETTINGS_LOST
    }
    private final Code code;
    private Exception exception;

    public ConnectionReturnCode( Code code) {
        this.code = code;
    }

    public ConnectionReturnCode( Code code, Exception ex) {
        this.code = code;
        this.exception = ex;
    }

    public Code getCode() {
        return this.code;
    }

    public boolean is(Code code) {
        return this.code == code;
    }


    public ConnectionReturnCode trace() {
        if( exception != null) {
            AppLog.e(TAG, "ConnectionReturnCode:Exception:" + exception.getMessage(), exception);
        }
        return this;
    }

    public static String convert(ConnectionReturnCode ret) {
        if(ret == null) {
            return "";
        }
        // For example, SUCCESS with no exception gives "ConnectionReturnCode(SUCCESS)".
        return "ConnectionReturnCode(" + ret.getCode() + (ret.exception == null? "" :  " exception:" + ret.exception.getMessage()) + ")";
    }
}
