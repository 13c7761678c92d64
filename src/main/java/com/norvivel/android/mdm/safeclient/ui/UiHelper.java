package com.norvivel.android.mdm.safeclient.ui;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

public class UiHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "UIH";

    /**
     * Raises or clears the policy items of the app's runtime permissions and tells the user when
     * something is pending.
     */
    public static void checkPermissions(Context context) {
        AppLog.i(TAG, "checking permissions of " + context.getPackageName());
        PolicyHelper.checkBasicPermissions();
        PolicyHelper.notifyUser();
    }
}
