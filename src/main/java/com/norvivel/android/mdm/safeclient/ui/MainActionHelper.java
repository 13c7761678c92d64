package com.norvivel.android.mdm.safeclient.ui;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMServiceClient;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

public class MainActionHelper {

    /**
     * Sets the FORCE_CONNECTION request, then runs a service pass for source.
     */
    public static void forceConnection(Context context, PeriodicScheduler.Source source) {
        MDMWrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString(), context);
        PeriodicScheduler.trigger(source);
    }
}
