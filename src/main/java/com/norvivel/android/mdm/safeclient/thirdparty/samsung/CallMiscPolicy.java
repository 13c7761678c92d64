/*
 * Sends clipboard, browser bookmark and lock-screen text commands to Knox policies. Each branch
 * fetches its policy from KNOX3.enterprise() and passes the boolean result to mustBeTrue. There is
 * no try here, so an exception propagates to the caller of execute. A name matching no branch
 * returns this without setting a status.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.net.Uri;

import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallMiscPolicy extends Call {

    public CallMiscPolicy(
            Payload wrapper,
            JSONObject app_parameters,
            String function,
            JSONObject parameters
    ) {
        super(wrapper, app_parameters, function, parameters);
    }

    public Call execute() {
        if (is("addClipboardTextData")){
            mustBeTrue(KNOX3.enterprise().getDeviceSecurityPolicy().addClipboardTextData(getS("clip")));
        } else if (is("addWebBookmark")) {
            // The uri string goes through Uri.parse, and the bookmark is added with a null bitmap.
            mustBeTrue(KNOX3.enterprise().getBrowserPolicy().addWebBookmarkBitmap(Uri.parse(getS("uri")), getS("title"), null));
        } else if (is("changeLockScreenString")) {
            mustBeTrue(KNOX3.enterprise().getLockscreenOverlay().changeLockScreenString(getS("statement")));
        } else if (is("clearClipboardData")) {
            mustBeTrue(KNOX3.enterprise().getDeviceSecurityPolicy().clearClipboardData());
        } else if (is("deleteWebBookmark")) {
            // The bookmark is identified by the same uri and title pair used when it was added.
            mustBeTrue(KNOX3.enterprise().getBrowserPolicy().deleteWebBookmark(Uri.parse(getS("uri")), getS("title")));
        }
        return this;
    }
}
