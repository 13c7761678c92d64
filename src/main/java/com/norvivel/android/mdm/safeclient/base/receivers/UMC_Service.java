/*
 * Wakeful intent service named "AppService" that hands each incoming intent to a private task
 * method; the intent itself is not read.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Intent;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

public class UMC_Service extends WakefulIntentService {
	private static final String logTag = Constants.TAG_PREFFIX + "UMCS";

	public UMC_Service() {
		super("AppService", null);
	}

	@Override
	protected void handleWakefulIntent(Intent intent) {
		// Catching Throwable keeps any exception or Error from leaving the handler; it is logged
		// at info level with its stack trace.
		try {
			runTask();
		} catch (Throwable t) {
			AppLog.i(logTag, t.getMessage(), t);
		}
	};

	private void runTask() {

	}
}
