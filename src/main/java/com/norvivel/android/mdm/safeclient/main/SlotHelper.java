/*
 * Adds SIM-related identifiers from MDMDeviceInfo to an HTTP parameter set: the IMEIs of slots 0
 * and 1 as imei1 and imei2, the EID, and an esim value. Each value is read in its own try block,
 * so a lookup that fails is logged and the rest are still added. A null IMEI or EID is left out
 * rather than sent.
 */
package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;

public class SlotHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "SLOT";


    public static void addParameters(HTTPURLParameter parameters) {
        try {
            MDMDeviceInfo deveInfo = new MDMDeviceInfo(ApplicationContext.getContext());
            // IMEIs are skipped in a work profile, but the EID and esim values are still added.
            if (!AFWHelper.isWorkProfile(ApplicationContext.getContext())) {

                try {
                    String s0 = deveInfo.getImeiBySlot(0);
                    if (s0 != null) {
                        parameters.addParameter("imei1", s0);
                    }
                } catch (Throwable anyError) {
                    AppLog.w(TAG, anyError.getMessage(), anyError);
                }

                try {
                    String s1 = deveInfo.getImeiBySlot(1);
                    if (s1 != null) {
                        parameters.addParameter("imei2", s1);
                    }
                } catch (Throwable anyError) {
                    AppLog.w(TAG, anyError.getMessage(), anyError);
                }
            }
            try {
                String e = deveInfo.getEid();
                if (e != null) {
                    parameters.addParameter("eid", e);
                }
            } catch (Throwable anyError) {
                AppLog.w(TAG, anyError.getMessage());
            }

            try {
                // Added with whatever getESim returns, with no null check.
                parameters.addParameter("esim", deveInfo.getESim());
            } catch (Throwable anyError) {
                AppLog.w(TAG, anyError.getMessage());
            }
        } catch (Throwable anyError) {
            // Catches failures outside the inner blocks, such as constructing MDMDeviceInfo, which
            // leaves every parameter out.
            AppLog.w(TAG, anyError.getMessage(), anyError);
        }
    }
}
