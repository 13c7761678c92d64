/*
 * Sets the AdminGranted policy flag to true when the device admin component is not enabled and to
 * false when it is, so the flag is raised while admin rights are missing.
 */
package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdmin;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

public class AdminGrantedHelper {

    public static void check() {
        boolean isEnabled = MDMDeviceAdmin.isEnabled(ApplicationContext.getContext());
        PolicyHelper.setPolicy(Constants.PolicyType.AdminGranted, !isEnabled);
    }
}
