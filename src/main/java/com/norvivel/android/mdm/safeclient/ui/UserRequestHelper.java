/*
 * Stores a user request as a flag named by the request's `toString`, logs it, then triggers the
 * periodic scheduler with the `OnUserRequest` source.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.main.MDMServiceClient;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

public class UserRequestHelper {
    
    public static void add(Context context, MDMServiceClient.UserRequests request ) {
        MDMLogger.writeInfo("MDMServiceClient","User request is stored:"+request.toString());
        // The request's string form is the whole stored flag, so adding the same request twice
        // sets the same flag.
        MDMWrapper.getInstance().setFlag(request.toString());
        PeriodicScheduler.trigger(PeriodicScheduler.Source.OnUserRequest);
    }

}
