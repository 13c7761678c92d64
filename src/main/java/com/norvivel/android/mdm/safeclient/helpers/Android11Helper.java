/*
 * Turns an enrollment string into an ActivationPayload and stores it through ActivationLogic. For
 * a KME enrollment, the input is first Base64-decoded and prefixed with "KME_DO:", the KME flag is
 * set and provisioning is run. Each "ACTIVATION" placeholder in the payload's id and data is then
 * replaced by hashed device identifiers. A zero-touch origin sets its own flag before storing.
 */
package com.norvivel.android.mdm.safeclient.helpers;

import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.receivers.DeviceIdHelper;
import com.norvivel.android.mdm.safeclient.base.tools.Base64;
import com.norvivel.android.mdm.safeclient.daemon.Provisioning;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.ui.BootAudit;
import com.norvivel.android.mdm.safeclient.ui.PolicyComplianceActivity;

import java.io.IOException;

public class Android11Helper {
    private static final String TAG = Constants.TAG_PREFFIX+"A11";

    public static void enroll(PolicyComplianceActivity activity, String input, boolean kme, String n1, String n2) {
        if (kme)
        {
            try {
                // If decoding fails, the error is logged and input stays in its Base64 form, which
                // is then parsed as is.
                input = "KME_DO:".concat(new String(
                        Base64.decode(
                                input
                        )
                ));
            } catch (IOException e) {
                BootAudit.e(TAG,"ERROR:"+e.getMessage(), e);
            }
        }
        BootAudit.i(TAG,"Parsing:"+input);
        ActivationPayload payload = ActivationPayload.parse(input);

        if (kme) {
            MDMWrapper.setFlag(Constants.Flags.KMEDevice.toString(), ApplicationContext.getContext());
            Provisioning.execute(ApplicationContext.getContext());
            //replace the ACTIVATION placeholder with the hashed device identifiers
            String tag;
            // In a work profile, each identifier gets "/p" appended before hashing, so the tag
            // differs from the one the same identifiers give outside it; the two hashes are joined
            // by "|".
            if (AFWHelper.isWorkProfile(ApplicationContext.getContext()))
            {
                tag = DeviceIdHelper.hash(n1+"/p")+"|"+DeviceIdHelper.hash(n2+"/p");
            }
            else
            {
                tag = DeviceIdHelper.hash(n1)+"|"+DeviceIdHelper.hash(n2);
            }
            // "ACTIVATION" has no regex special characters, so replaceAll swaps each literal
            // occurrence in both the id and the data.
            payload.setActivationId(payload.getActivationId().replaceAll("ACTIVATION", tag));
            payload.setData(payload.getData().replaceAll("ACTIVATION", tag));
        }
        if (payload.getOrigin() == ActivationPayload.Origin.ZeroTouch) {
            MDMWrapper.setFlag(Constants.Flags.ZTEDevice.toString(), ApplicationContext.getContext());
        }
        // Runs last, so the flags above are already set when the activation is stored.
        ActivationLogic.storeActivation(payload, activity);
        BootAudit.i(TAG,"Done");
    }
}
