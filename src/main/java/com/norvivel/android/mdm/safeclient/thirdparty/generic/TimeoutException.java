package com.norvivel.android.mdm.safeclient.thirdparty.generic;

/**
 * Checked exception with no message or cause; only its type carries meaning. Its simple name
 * matches java.util.concurrent.TimeoutException, so check imports.
 */
public class TimeoutException extends java.lang.Exception
{
    private static final long serialVersionUID = 1L;
}
