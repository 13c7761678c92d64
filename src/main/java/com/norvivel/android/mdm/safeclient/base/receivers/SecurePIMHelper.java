package com.norvivel.android.mdm.safeclient.base.receivers;

import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.UnsupportedEncodingException;

/**
 * The SecurePIM integration's part of the inventory: "securepim_state" (sent only when changed,
 * see ParameterChangeDetector), reported when a state was stored.
 */
public class SecurePIMHelper {
    /**
     * The key the SecurePIM state is kept under.
     */
    static final String SECURE_PIM_STATE = "SecurePIMState";

    public static void addToInventory(HTTPURLParameter postData) throws UnsupportedEncodingException {
        String state = MDMWrapper.getInstance().getDB().getString(SECURE_PIM_STATE, null);
        if (state != null) {
            postData.addParameter("securepim_state", state);
        }
    }
}
