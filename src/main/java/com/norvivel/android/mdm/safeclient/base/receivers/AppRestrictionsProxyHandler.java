package com.norvivel.android.mdm.safeclient.base.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.util.Arrays;

/**
 * Sets the application restrictions that a bound app asks for, through the admin component. An app
 * may only set its own restrictions: the package named in the message must belong to the sender.
 */
class AppRestrictionsProxyHandler extends Handler {
    private static final String TAG = Constants.TAG_PREFFIX + "ARP";

    static final int MSG_SET_APPLICATION_RESTRICTIONS = 1;
    static final String KEY_PACKAGE_NAME = "packageName";
    static final String KEY_RESTRICTIONS = "restrictions";

    private final Context context;
    private final ComponentName admin;

    AppRestrictionsProxyHandler(Context context, ComponentName admin) {
        super(Looper.getMainLooper());
        this.context = context;
        this.admin = admin;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != MSG_SET_APPLICATION_RESTRICTIONS) {
            super.handleMessage(msg);
            return;
        }
        Bundle data = msg.getData();
        String packageName = data.getString(KEY_PACKAGE_NAME);
        String[] senders = context.getPackageManager().getPackagesForUid(msg.sendingUid);
        if (packageName == null || senders == null || !Arrays.asList(senders).contains(packageName)) {
            AppLog.w(TAG, "refused restrictions for " + packageName + " from uid " + msg.sendingUid);
            return;
        }
        try {
            DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            manager.setApplicationRestrictions(admin, packageName, data.getBundle(KEY_RESTRICTIONS));
            AppLog.i(TAG, "restrictions set for " + packageName);
        } catch (SecurityException e) {
            AppLog.w(TAG, e.getMessage(), e);
        }
    }
}
