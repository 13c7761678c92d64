/*
 * Abstract wakeful intent service registered under the name "AppService" whose intent handler does
 * nothing, so subclasses supply the work.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Intent;

public abstract class C2DM_Service extends WakefulIntentService {

	public C2DM_Service() {
		super("AppService", null);
	}

	@Override
	protected void handleWakefulIntent(Intent intent) {
	}
}
