/*
 * Class whose only code is a static initializer that builds a log tag in a local variable.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import com.norvivel.android.mdm.safeclient.base.Constants;

public class OnAlarmReceiver {

    static {
        String logTag = Constants.TAG_PREFFIX + "ALRMRX";
    }

}
