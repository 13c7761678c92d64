/*
 * Moves an ActivationPayload through enrollment: PIN confirmation, an optional work-profile
 * hand-off, device admin activation, then storing the payload and forcing a connection. evolve
 * picks the first pending step, starts its activity with the payload in a Bundle under the payload
 * key, and returns; when no step is pending it calls finalizeActivation. Every method is static,
 * and state is kept only through MDMWrapper storage.
 */
package com.norvivel.android.mdm.safeclient.activation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.tools.Base64;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdmin;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.AuditLogPolicy;
import com.norvivel.android.mdm.safeclient.ui.ActivateAdminActivity;
import com.norvivel.android.mdm.safeclient.ui.ActivationActivity;
import com.norvivel.android.mdm.safeclient.ui.DefaultActivity;
import com.norvivel.android.mdm.safeclient.ui.PinConfirmationActivity;
import com.norvivel.android.mdm.safeclient.ui.UninstallHelper;

import java.io.IOException;

public class ActivationLogic {

    public static final String CODE_FILENAME = "activation_code";
    public static final String NEW_ACTIVATION = "new_activation";
    private static final String PAYLOAD = "payload";
    /**
     * A pin equal to this value means the payload asks for no PIN confirmation.
     */
    private static final String NO_PIN_REQUEST_CODE = "1234";

    public static void evolve(ActivationPayload activation, ActivationActivity current) {

        Bundle b = new Bundle();
        b.putSerializable(PAYLOAD,activation);

        // The PIN and work-profile steps run only when no KME activation marker is stored;
        // otherwise the flow goes straight to the device admin check.
        if (MDMWrapper.loadString(current, Constants.Flags.KMEActivation.toString())== null) {
            if (!activation.isPinConfirmed() && mustConfirmPin(activation)) {
                Intent dialog = new Intent(current, PinConfirmationActivity.class);
                dialog.putExtras(b);
                current.startActivity(dialog);
                return;
            }
            // An extra such as "AFW:xyz" selects work-profile provisioning, and the lowercased
            // text after the four-character prefix, here "xyz", is passed on with the serialized
            // payload.
            if (activation.getExtra() !=null && activation.getExtra().toLowerCase().startsWith("afw:")) {
                UninstallHelper.kick(current);
                if (
                    !AFWHelper.provisionWorkProfile(
                        current,
                        activation.serialize(),
                        activation.getExtra().toLowerCase().substring(4)
                    )
                ) {
                    // Whether or not provisioning started, evolve stops here without reaching the
                    // device admin check.
                    current.goBack(false);
                }
                return;
            }

        }
        if (!MDMDeviceAdmin.isEnabled(current)) {
            Intent activate = new Intent(current, ActivateAdminActivity.class);
            activate.putExtras(b);
            current.startActivity(activate);
            return;
        }

        finalizeActivation(activation, current);
    }

    public static void finalizeActivation(ActivationPayload payload, Context current) {
        ActivationLogic.storeActivation(payload, current);
        // The audit event carries the raw payload data, not the origin-prefixed serialized form.
        AuditLogPolicy.push(
                AuditLogPolicy.EventType.Enrollment,
                AuditLogPolicy.Level.Info,
                payload.getData());
        Intent executed = new Intent(current,DefaultActivity.class);
        // NEW_TASK lets a non-activity Context start the activity, and CLEAR_TASK removes the
        // enrollment screens from the back stack.
        executed.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        current.startActivity(executed);

        MDMWrapper.forceConnection(current, PeriodicScheduler.Source.OnActivationFinished, false);
    }

    private static boolean mustConfirmPin(ActivationPayload activation) {
        return !activation.getPin().equals(NO_PIN_REQUEST_CODE);
    }

    /**
     * Drops the first and last characters, then Base64-decodes the rest; a code shorter than two
     * characters makes substring throw.
     */
    public static String decode(String code) throws IOException {
        return new String(Base64.decode(code.substring(1,code.length()-1)));
    }

    public static void storeActivation(ActivationPayload payload, Context current) {
        // Clearing the KME marker means a later evolve no longer skips the PIN and work-profile
        // steps.
        MDMWrapper.removeString(Constants.Flags.KMEActivation.toString());
        // Stored as origin:data, so ActivationPayload.parse can rebuild the payload together with
        // its origin.
        MDMWrapper.storeString(current, CODE_FILENAME, payload.serialize());
        MDMWrapper.storeString(current, NEW_ACTIVATION, Long.toString(System.currentTimeMillis()));
        MDMWrapper.setFlag(Constants.Flags.LastActivationAt.toString(), current);
        MDMWrapper.removeFlag(Constants.Flags.LastDeactivation.toString(),current);
    }

    public static boolean hasBeenDeactivated(DefaultActivity dac) {
        long activation = MDMWrapper.getFlag(dac,Constants.Flags.LastActivationAt.toString());
        long deactivation = MDMWrapper.getFlag(dac,Constants.Flags.LastDeactivation.toString());
        return  deactivation>-1 || deactivation> activation;
    }
}
