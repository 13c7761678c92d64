package com.norvivel.android.mdm.safeclient.base.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

public class BatteryListener {
	private static final String TAG = Constants.TAG_PREFFIX + "BATTR";
    private int currentBatteryLevel =0;

    private final BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				if (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, currentBatteryLevel) != currentBatteryLevel) {
					try {
						currentBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
						MDMWrapper.setValue("BATTERY_VALUE", Integer.toString(currentBatteryLevel));
					} catch (Exception e) {
                        AppLog.e(TAG, "Add failed ", e);
					}
				}
    		}
        }
    };
    public BatteryListener(Context context) {
    	context.registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
    
	public void stop(Context context) {
		context.unregisterReceiver(mBatteryInfoReceiver);
	}

}
