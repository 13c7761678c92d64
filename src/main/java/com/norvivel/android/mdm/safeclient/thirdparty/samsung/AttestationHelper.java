package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

/**
 * Device attestation results waiting to be sent to the server: the Knox attestation (sent by
 * KNOX.gatherParameters on Samsung devices) and the SafetyNet attestation (sent from here on every
 * device). Both are cleared once the request carrying them was queued or confirmed.
 */
public class AttestationHelper {

    public enum Status {
        Pending,
        Success,
        Failure
    }

    private static ThreadSafeEncryptedNoSQLStorage db() {
        return ThreadSafeEncryptedNoSQLStorage.getInstance();
    }

    /**
     * The stored Knox attestation status, null when there is none.
     */
    public static Status getStatus() {
        String status = db().getString(Constants.Keys.KnoxAttestation.toString(), null);
        if (status == null) {
            return null;
        }
        try {
            return Status.valueOf(status);
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getLastResult() {
        return db().getString(Constants.Keys.KnoxAttestationResult.toString(), null);
    }

    public static void gatherParameters(HTTPURLParameter params, Context context) {
        try {
            String result = db().getString(Constants.Keys.SafetyNetAttestationResult.toString(), null);
            if (result != null) {
                params.addParameter("safetynet_status", result);
                String statement = db().getString(Constants.Keys.SafetyNetAttestationStatement.toString(), null);
                if (statement != null) {
                    params.addParameter("safetynet_info", statement);
                }
            }
        } catch (Throwable ignore) {
            // the attestation is optional: the other parameters are still sent
        }
    }

    public static void clear() {
        ThreadSafeEncryptedNoSQLStorage db = db();
        db.remove(Constants.Keys.KnoxAttestation.toString());
        db.remove(Constants.Keys.KnoxAttestationResult.toString());
        db.remove(Constants.Keys.SafetyNetAttestationResult.toString());
        db.remove(Constants.Keys.SafetyNetAttestationStatement.toString());
    }
}
