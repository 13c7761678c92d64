/*
 * Broadcast receiver that logs a debug event and hands every received intent, unfiltered, to
 * C2DMBaseIntentService.runIntentInService. It then sets the broadcast result to RESULT_OK.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.android.mdm.safeclient.base.messaging.c2dm.C2DMBaseIntentService;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "C2DMBroadcastReceiver.onReceive() called");

		C2DMBaseIntentService.runIntentInService(context, intent);
		setResult(Activity.RESULT_OK, null, null);
	}

}
