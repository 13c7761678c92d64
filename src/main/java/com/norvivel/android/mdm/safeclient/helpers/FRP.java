/*
 * Reads the admin's factory reset protection policy and stores it under
 * "factoryResetProtectionPolicy" in the given JSON object. The entry carries a status of
 * "policy_found", "no_policy" or "not_available", plus the required and running SDK levels.
 */
package com.norvivel.android.mdm.safeclient.helpers;

import android.app.admin.DevicePolicyManager;
import android.app.admin.FactoryResetProtectionPolicy;
import android.content.ComponentName;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class FRP {
    public static void add(JSONObject info,
                           DevicePolicyManager dpm, ComponentName admin
    ) {
        try {
            JSONObject frpPayload = new JSONObject();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                FactoryResetProtectionPolicy frp = dpm.getFactoryResetProtectionPolicy(admin);

                // A null policy means none is set for this admin, so "enabled" and "accounts" are
                // left out.
                if (frp != null) {
                    frpPayload.put("enabled", frp.isFactoryResetProtectionEnabled());

                    JSONArray accountsArray = new JSONArray();
                    for (String account : frp.getFactoryResetProtectionAccounts()) {
                        accountsArray.put(account);
                    }
                    frpPayload.put("accounts", accountsArray);
                    frpPayload.put("status", "policy_found");
                } else {
                    frpPayload.put("status", "no_policy");
                }

            } else {
                frpPayload.put("status", "not_available");
            }
            frpPayload.put("sdk_required", Build.VERSION_CODES.R); // Android 11
            frpPayload.put("sdk_available", Build.VERSION.SDK_INT);

            // The payload is attached only at the end, so any error above leaves info without the
            // key rather than holding a partial object.
            info.put("factoryResetProtectionPolicy", frpPayload);
        } catch (Throwable t) {
            // either version error or SDK error
        }
    }
}
