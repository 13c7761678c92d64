package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;

/**
 * Adds the stored Play Integrity attestation (statement and result, when the device has them) to
 * the parameters of the connection, as the Knox attestation is added on Samsung devices. The
 * client holds no Play Integrity library, so nothing is requested here.
 */
public class PlayIntegrityAttestation {

    public static void gatherParameters(HTTPURLParameter params, Context context) {
        try {
            String result = MDM.DB().getString(Constants.Keys.PlayIntegrityAttestationResult.name(), null);
            if (result != null) {
                params.addParameter("play_integrity_status", result);
                String statement = MDM.DB().getString(Constants.Keys.PlayIntegrityAttestationStatement.name(), null);
                if (statement != null) {
                    params.addParameter("play_integrity_info", statement);
                }
            }
        } catch (Throwable ignore) {
            // the attestation is optional: the other parameters are still sent
        }
    }
}
