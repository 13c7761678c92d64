/*
 * WorkManager job that runs the UI helper's permission check with the application context and
 * reports success with a "result" value of "ok". doWork writes start and end markers at warning
 * level around the check, and onStopped does nothing, so a stop request triggers no cleanup here.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.ui.UiHelper;

public class PermissionWorker extends Worker {
	private static final String logTag = Constants.TAG_PREFFIX + "PRM";

	public PermissionWorker(Context appContext, WorkerParameters workerParams) {
		super(appContext, workerParams);
	}

	@Override
	public void onStopped() {

	}

	@Override
	public Result doWork() {
		android.util.Log.w(logTag, "===============[START]===============");
		UiHelper.checkPermissions(getApplicationContext());
		Data outputData = new Data.Builder().putString("result", "ok").build();
		android.util.Log.w(logTag, "===============[END]===============");
		// Success is returned whenever checkPermissions returns normally; if it throws, the
		// exception leaves doWork before any output data is produced.
		return Worker.Result.success(outputData);
	}
}
