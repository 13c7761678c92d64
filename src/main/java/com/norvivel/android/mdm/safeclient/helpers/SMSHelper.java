package com.norvivel.android.mdm.safeclient.helpers;

import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

public class SMSHelper {

    /**
     * Enrolled while an activation is stored: ActivationLogic.storeActivation writes it and the
     * daemon's deactivation removes it.
     */
    public static boolean isEnrolled() {
        return MDMWrapper.loadString(ApplicationContext.getContext(), ActivationLogic.CODE_FILENAME) != null;
    }
}
