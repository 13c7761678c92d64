package com.norvivel.android.mdm.safeclient.daemon;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

/**
 * Reads the persisted Reboot flag and, when its value is positive, removes the flag and then asks
 * RebootHelper to reboot as device owner.
 */
class DeviceAdmin {
    public static void verify() {
        Context context = ApplicationContext.getContext();
        long restart = MDMWrapper.getFlag(context, Constants.Flags.Reboot.name());
        if(restart > 0) {
            // Removing the flag before rebooting means the same request is not seen again on a
            // later verify.
            MDMWrapper.removeFlag(Constants.Flags.Reboot.name(), context);
            RebootHelper.rebootDeviceOwner(context);
        }
    }

}
