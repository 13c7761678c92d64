/*
 * Runs a stored JSON list of commands in array order, skipping those whose conditions exclude the
 * given secondary mode. Each command runs on the caller's thread through ServerNotificationHelper,
 * and timeNote logs elapsed time against tic, which trigger sets first.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.ServerNotificationHelper;
import com.norvivel.android.mdm.safeclient.ui.BootAudit;
import com.norvivel.android.mdm.safeclient.ui.JS;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationReset {

    private static final String TAG = Constants.TAG_PREFFIX + "APR";

    /**
     * Offsets are only meaningful after trigger has set tic.
     */
    private static void timeNote(String message) {
        Log.w(TAG, "Time offset [ " + (System.currentTimeMillis() - tic) + "]: "+ message);
    }

    public static long tic;

    public static void trigger(String secondaryMode) {
        tic = System.currentTimeMillis();
        String serialized = MDM.DB().getString(Constants.Keys.ApplicationResetList.name(), null);

        // With no stored list, the method returns before any logging.
        if (serialized == null) {
            return;
        }

        JSONObject parsed = JS.parse(serialized);

        JSONArray commands = JS.array(parsed, "commands");

        timeNote("Executing enroll " + commands.length() + " commands...");
        for ( int i = 0; i < commands.length(); ++i ) {
            timeNote("Executing command " + i);
            try {
                JSONObject command = JS.child(commands, i);
                // The stored string must contain the mode, not the reverse: with "kiosk,work" and
                // mode "work" the command runs, with mode "home" it is skipped.
                if (command.has("run_if_secondary_mode_contains")) {
                    String test = command.getString("run_if_secondary_mode_contains");
                    if (!test.contains(secondaryMode)) {
                        continue;
                    }
                }
                // When both keys are present, a command runs only if the first string contains the
                // mode and the second does not.
                if (command.has("run_if_secondary_mode_does_not_contain")) {
                    String test = command.getString("run_if_secondary_mode_does_not_contain");
                    if (test.contains(secondaryMode)) {
                        continue;
                    }
                }

                BootAudit.i(TAG, "Executing command " + i + "/" + commands.length() + "# " + command);

                final Long time = System.currentTimeMillis();
                // Blocks until the command finishes, so the next command never starts early.
                JSONObject outcome = ServerNotificationHelper.executeInSameThreadWithContext(command, ApplicationContext.getContext());
                timeNote("Command #" + i + " in " + (System.currentTimeMillis() - time) + " ms:=> " + outcome);


            } catch (Throwable error) {
                // Any failure is logged and the loop moves on to the next command instead of
                // ending the run.
                AppLog.e(TAG, "Error:" + error.getMessage(), error);
            }
        }
    }
}
