/*
 * Handles the boot broadcast. It reinitializes the application context and writes a start audit
 * entry on every boot. On an enrolled device it then sets the OnBoot flag, resets the per-boot
 * connection counter, and forces a server connection when the last recorded check is missing or
 * older than four hours. After that it fires the multiuser reboot trigger, reapplies the APN
 * override for a device owner, and runs any scheduled AfwScheduler job. Any exception is logged as
 * a warning rather than rethrown.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.helpers.SMSHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AfwScheduler;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.AuditLogPolicy;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.MultiuserPolicy;

public class OnBootReceiver extends BroadcastReceiver {
    private static final String TAG = Constants.TAG_PREFFIX + "ONBOOT";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Reinit and the audit entry come before the enrollment check, so both run on every
            // boot, enrolled or not.
            ApplicationContext.reinit();
            AuditLogPolicy.push(AuditLogPolicy.EventType.Start, AuditLogPolicy.Level.Info, "boot");

            if (!SMSHelper.isEnrolled()) {
                return;
            }

            // AppService.processBoot runs the boot steps in the next service pass
            MDMWrapper.setFlag(Constants.Flags.OnBoot.name(), context);
            long lastCheckTime = MDMWrapper.getFlag(context, Constants.Flags.LastBootCheck.name());
            // The count of server connections since boot starts again at zero on each boot of an
            // enrolled device.
            MDM.DB().setLong(Constants.Keys.ServConnectionsSinceBoot.name(), 0);

            // Four hours is 14,400,000 ms. A stored value of zero means no check was recorded, so
            // that boot always forces a connection. A check 5 hours ago gives 18,000,000 >
            // 14,400,000 and connects; one 3 hours ago does not. The check flag is set before the
            // connection is forced.
            if (lastCheckTime == 0 || (System.currentTimeMillis() - lastCheckTime) > 4 * 60 * 60 * 1000) {
                MDMWrapper.setFlag(Constants.Flags.LastBootCheck.name(), context);
                MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnBoot, false);
            }

            // Trigger the event.
            MultiuserPolicy.onTrigger(MultiuserPolicy.Type.Reboot);

            // The override flag is read through getFlag with a Keys name, and any positive value
            // counts as set. Only a device owner on Android 9 (API 28) or later calls
            // setOverrideApnsEnabled; every other case skips without logging.
            if (MDMWrapper.getFlag(context, Constants.Keys.setOverrideApnsEnabled.name()) > 0) {
                if (AFWHelper.isDeviceOwner(context)) {
                    DevicePolicyManager devicePolicy = (DevicePolicyManager) context
                            .getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName mAdminComponentName = MDMDeviceAdminReceiver
                            .getComponentName(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        devicePolicy.setOverrideApnsEnabled(mAdminComponentName, true);
                        AppLog.i(TAG, "Setting override APNs");
                    }
                }
            }
            // This has its own catch of Throwable, so an error in the scheduled AFW job is logged
            // separately and does not reach the outer handler.
            try {
               if( AfwScheduler.isScheduled()){
                   AfwScheduler.run();
               }
            } catch (Throwable e){
                AppLog.w(TAG, e.getMessage());
            }
        } catch (Exception eboot) {
            AppLog.w(TAG, eboot.getMessage());
        }
    }
}
