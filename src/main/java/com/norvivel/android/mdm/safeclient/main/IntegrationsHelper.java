/*
 * Appends inventory data from two integrations to one outgoing request, secure PIM first and then
 * kiosk; an encoding failure from either propagates to the caller.
 */
package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.base.receivers.KioskHelper;
import com.norvivel.android.mdm.safeclient.base.receivers.SecurePIMHelper;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;

import java.io.UnsupportedEncodingException;

class IntegrationsHelper {
    public static void add(HTTPURLParameter postData) throws UnsupportedEncodingException {
        SecurePIMHelper.addToInventory(postData);
        KioskHelper.addToInventory(postData);
    }
}
