/*
 * Converts between connection states and the status shown to the user. convert maps an
 * MDMWrapper.HiddenState to a VisualStatus. setStatus and getStatus keep it by enum name in
 * encrypted storage under the VisualStatus key, and translate turns a status into localized text.
 * Because storage holds the name, renaming a constant makes values stored earlier unreadable, and
 * getStatus then returns null.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

public class VisualStatusHelper {

    /**
     * Six hidden states have a specific status; CONNECTING maps to CheckingPolicyPeriodically, not
     * to Connecting.
     */
    public static VisualStatus convert(final MDMWrapper.HiddenState hiddenState) {
        switch (hiddenState) {
            case CONNECTING:
                return VisualStatus.CheckingPolicyPeriodically;
            case WAITING_AFTER_CONNECTION_ERROR:
                return VisualStatus.WaitingAfterError;
            case WAIT_FOR_NEXT_CONNECTION:
                return VisualStatus.Idle;
            case OFFLINE:
                return VisualStatus.Offline;
            case WITHOUT_NETWORK:
                return VisualStatus.WithoutNetwork;
            case DEACTIVATED:
                return VisualStatus.Deactivated;
            // Every other hidden state shows as Busy.
            default:
                return VisualStatus.Busy;
        }
    }

    /**
     * Returns null when nothing is stored, when the stored name matches no constant, or when
     * storage fails, so callers must handle null.
     */
    public static VisualStatus getStatus() {
        try {
            String statusStr = ThreadSafeEncryptedNoSQLStorage.getInstance().getString(Constants.Keys.VisualStatus.toString(), null);
            if (statusStr == null) {
                return null;
            } else {
                return VisualStatus.valueOf(statusStr);
            }
        } catch (Throwable anyError) {
            return null;
        }
    }

    /**
     * A null status throws NullPointerException from toString.
     */
    public static void setStatus(VisualStatus visualStatus) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.VisualStatus.toString(), visualStatus.toString());
    }

    /**
     * Every status except Idle maps to its own string resource.
     */
    public static String translate(Context context, VisualStatus s) {
        switch (s) {
            case Busy:
                return context.getString(R.string.visual_status_busy);
            case CheckingPolicyPeriodically:
                return context.getString(R.string.visual_status_checking_policy_periodically);
            case Connecting:
                return context.getString(R.string.visual_status_connecting);
            case ConnectingToServer:
                return context.getString(R.string.visual_status_connecting_to_server);
            case ConnectionError:
                return context.getString(R.string.visual_status_connection_error);
            case ConnectionSuccess:
                return context.getString(R.string.visual_status_connection_success);
            case Deactivated:
                return context.getString(R.string.visual_status_deactivated);
            case ExecutingFileCommand:
                return context.getString(R.string.visual_status_executing_file_command);
            case GatheringInventory:
                return context.getString(R.string.visual_status_gathering_inventory);
            case Idle:
                // Idle shows no text at all.
                return "";
            case Initiating:
                return context.getString(R.string.visual_status_initiating);
            case Offline:
                return context.getString(R.string.visual_status_offline);
            case ReceivingResponse:
                return context.getString(R.string.visual_status_receiving_response);
            case SendingInventory:
                return context.getString(R.string.visual_status_sending_inventory);
            case WaitingAfterError:
                return context.getString(R.string.visual_status_waiting_after_error);
            case WithoutNetwork:
                return context.getString(R.string.visual_status_without_network);
            // Every current constant has its own case above, so this is reached only by a constant
            // added without one.
            default:
                return context.getString(R.string.visual_status_busy);
        }
    }
}
