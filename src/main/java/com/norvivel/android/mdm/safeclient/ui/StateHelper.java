/*
 * Decides whether the connect icon is shown. Only the two waiting states return true; null or any
 * other state returns false.
 */
package com.norvivel.android.mdm.safeclient.ui;

import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

class StateHelper {

    public static boolean showConnectIcon(MDMWrapper.HiddenState state) {
        if ( state == null ) {
            return false;
        }
        switch(state) {
            case WAITING_AFTER_CONNECTION_ERROR: return true;
            case WAIT_FOR_NEXT_CONNECTION: return true;
            default:
                return false;
        }
    }
}
