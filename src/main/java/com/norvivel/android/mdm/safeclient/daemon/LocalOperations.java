/*
 * Walks the automations configured for the current secondary profile mode. It reads the mode, the
 * primary user's payload and the local operations configuration from the database, and does
 * nothing unless all three are present. Stored automations are first loaded into a map keyed by
 * cursor key. Each listed automation with a non-empty name and type is then logged. Any error is
 * logged with its stack trace and ends the run.
 */
package com.norvivel.android.mdm.safeclient.daemon;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.ui.JS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalOperations {
    private static final String TAG = Constants.TAG_PREFFIX + "LOS";

    public static void run() {
        String mode = MDM.DB().getString(Constants.Keys.SecondaryProfileMode.name(), null);
        String primaryPayload = MDM.DB().getString(Constants.Keys.PrimaryUserPayload.name(), null);
        String primaryLocalOperations = MDM.DB().getString(Constants.Keys.LocalOperations.name(), null);

        // If any of the three values is absent, the method returns without writing any log.
        if(mode == null || primaryLocalOperations == null || primaryPayload == null) {
            // nothing to do
            return;
        }

        try {
            JSONObject payloadApp = JS.parse(primaryPayload);
            JSONObject payload = JS.doc(payloadApp, "payload");

            // The lowercased username appears only in the log line.
            String user = JS.s(payload, "username").toLowerCase();
            AppLog.i(TAG, "Local operations: [BEGIN] mode=" + mode + " username " + user);

            // load all mobile automations in memory map
            Map<String, JSONCursor> automationConfig = new HashMap<>();
            for(JSONCursor cursor: MDMWrapper.getInstance().getDB().findAll(Constants.Collections.Automations.toString())) {
                // If two cursors share a key, the later one replaces the earlier one in the map.
                automationConfig.put(cursor._key, cursor);
            }

            // Expected shape: {"modes": {"<mode>": {"automations": [{"name": ..., "type":
            // ...}]}}}.
            JSONObject mapDoc = JS.doc(JS.parse(primaryLocalOperations), "modes");
            // A mode with no entry under "modes" skips the loop, but END is still logged.
            if (mapDoc.has(mode)) {
                JSONArray automationArray = JS.array(JS.doc(mapDoc, mode), "automations");
                for (int i = 0; i < JS.count(automationArray); i++) {

                    // config - automation
                    JSONObject modeAutomationConfiguration = JS.child(automationArray, i);
                    String name = JS.s(modeAutomationConfiguration, "name");
                    String type = JS.s(modeAutomationConfiguration,  "type");

                    // Entries missing a name or type are skipped without a log line.
                    if(StringHelper.isEmpty(name) || StringHelper.isEmpty(type)) {
                        continue;
                    }

                    AppLog.i(TAG, "Executing automation " + name + ":" + type + " for mode " + mode);
                    if(type.equalsIgnoreCase("UNTIL_TRIGGERED")) {
                    }
                }
            }
            AppLog.i(TAG, "Local operations: [END]");
        }
        catch (Throwable error)
        {
            AppLog.e(TAG, "Local operations: [ERROR] " + error.getMessage(), error);
        }
    }

}
