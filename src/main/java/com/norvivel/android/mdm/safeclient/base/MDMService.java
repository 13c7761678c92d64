/*
 * Declares only a private log tag, "7P-MDMSRV" with the default prefix.
 */
package com.norvivel.android.mdm.safeclient.base;

public class MDMService {

    private static final String TAG = Constants.TAG_PREFFIX + "MDMSRV";
}
