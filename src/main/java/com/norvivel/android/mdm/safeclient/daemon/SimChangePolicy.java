/*
 * Checks at most once per PERIODICITY seconds whether the SIM's IMSI has changed, and forces a
 * server connection when it has. The last check time and the last seen IMSI live in the MDM
 * database under the two keys below.
 */
package com.norvivel.android.mdm.safeclient.daemon;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.exceptions.DeviceException;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

public class SimChangePolicy {
    public static final String SIM_CHANGE_POLICY_AT = "SimChangePolicyAt";
    public static final String SIM_CHANGE_POLICY_IMSI = "SimChangePolicyImsi";
    /**
     * Converted to milliseconds in run, so 60 gives a 60000 ms gap between checks.
     */
    public static final int PERIODICITY = 60; // seconds
    private static final String TAG = Constants.TAG_PREFFIX +"SCP";

    public static void run() {

        long at = System.currentTimeMillis();
        // A missing timestamp reads as 0, so the first call always passes the gate. For example, a
        // last check at 1000 ms and now 50000 ms gives 49000, which is below 60000, so the call
        // returns without checking.
        long diff = at - MDM.DB().getLong(SIM_CHANGE_POLICY_AT, 0);
        if (diff > (1000 * PERIODICITY)) {
            // The timestamp is saved before the IMSI is read, so a failing read still waits a full
            // period before the next attempt.
            MDM.DB().putLong(SIM_CHANGE_POLICY_AT, at);

            String imsi = null;
            try {
                imsi = new MDMDeviceInfo(
                    ApplicationContext.getContext()
                ).getIMSI();
                // A null IMSI becomes "", matching the stored default. A device without a SIM on
                // first run therefore does not count as a change.
                if (null == imsi) {
                    imsi = "";
                }
                String lastImsi = MDM.DB().getString(SIM_CHANGE_POLICY_IMSI, "");
                // Any difference counts as a change, including a SIM being removed or inserted.
                if (!StringHelper.equals(lastImsi, imsi)) {
                    MDM.DB().setString(SIM_CHANGE_POLICY_IMSI, imsi);
                    AppLog.w(TAG, "Change detected");
                    // execute sync
                    MDMWrapper.forceConnection(
                            ApplicationContext.getContext(),
                            PeriodicScheduler.Source.OnSimChange,
                            false
                    );
                }
            } catch(DeviceException de) {
                // DeviceException is rethrown unchecked, so run has no checked exceptions but can
                // still throw.
                throw new RuntimeException(de);
            }
        }
    }
}
