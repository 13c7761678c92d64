/*
 * Collects a snapshot of the current user and its profiles from UserManager into one JSON object,
 * stored under "userManager" in the caller's out object. Each query has its own try block, so a
 * call that throws, is missing on the running API level or lacks permission leaves out only its
 * key and does not stop the report. Version-gated keys are added only when SDK_INT reaches the
 * level checked. Per-profile details, including restrictions, go into the "userProfiles" array;
 * devicePolicyManager and admin are accepted but not read here.
 */
package com.norvivel.android.mdm.safeclient.helpers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class UserManagerHelper {

    /**
     * getUserProfiles and the final out.put are not guarded by a try, so an exception from either
     * reaches the caller and out gets no "userManager" entry.
     */
    public static void add(JSONObject out, DevicePolicyManager devicePolicyManager, ComponentName admin) throws JSONException {
        JSONObject object = new JSONObject();
        // The service comes from the context held by ApplicationContext, so the no-argument
        // queries describe the user this process runs as.
        UserManager userManager = (UserManager) ApplicationContext.getContext().getSystemService(Context.USER_SERVICE);
        try {
            object.put("userCount", userManager.getUserCount());
        } catch (Throwable ignore) {
        }
        try {
            object.put("userName", userManager.getUserName());
        } catch (Throwable ignore) {
        }
        try {
            object.put("isDemoUser", userManager.isDemoUser());
        } catch (Throwable ignore) {
        }
        try {
            // A static query, so it needs no UserManager instance; below API 31 the key is left
            // out.
            if (android.os.Build.VERSION.SDK_INT >= 31)
                object.put("isHeadlessSystemUserMode", UserManager.isHeadlessSystemUserMode());
        } catch (Throwable ignore) {
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                object.put("isManagedProfile", userManager.isManagedProfile());
            }
        } catch (Throwable ignore) {
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                object.put("isProfile", userManager.isProfile());
            }
        } catch (Throwable ignore) {
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                object.put("isProfile", userManager.isProfile());
            }
        } catch (Throwable ignore) {
        }

        // The array is attached before it is filled; JSONObject keeps the reference, so profiles
        // appended in the loop still appear in the output.
        JSONArray profiles = new JSONArray();
        object.put("userProfiles", profiles);

        List<UserHandle> list = userManager.getUserProfiles();
        // Each profile has its own outer try: if building one profile fails, that profile is
        // dropped or left partial and the loop goes on to the next handle.
        for (UserHandle userHandle : list) {
            try {
                JSONObject profile = new JSONObject();
                profile.put("handle", userHandle.toString());
                try {
                    profile.put("isRunning", userManager.isUserRunning(userHandle));
                } catch (Throwable ignore) {
                }
                try {
                    profile.put("isRunning", userManager.isUserRunning(userHandle));
                } catch (Throwable ignore) {
                }
                try {
                profile.put("isRunningOrStopping", userManager.isUserRunningOrStopping(userHandle));
                } catch (Throwable ignore) {
                }
                try {
                    profile.put("isUserUnlocked", userManager.isUserUnlocked(userHandle));
                } catch (Throwable ignore) {
                }
                try {
                    profile.put("isQuietModeEnabled", userManager.isQuietModeEnabled(userHandle));
                } catch (Throwable ignore) {
                }
                try {
                    profile.put("serialNumber", userManager.getSerialNumberForUser(userHandle));
                } catch (Throwable ignore) {
                }
                try {
                profile.put("userCreationTime", userManager.getUserCreationTime(userHandle));
                } catch (Throwable ignore) {
                }
                // The profile is appended before its restrictions are read, so if
                // getUserRestrictions or a value's toString throws, the profile still appears with
                // an empty or partly filled "restrictions" object.
                profiles.put(profile);
                JSONObject restriction = new JSONObject();
                profile.put("restrictions", restriction);
                Bundle bundle = userManager.getUserRestrictions(userHandle);
                for (String key : bundle.keySet()) {
                    // Each restriction value is stored in its string form, e.g. a Boolean true
                    // becomes "true".
                    restriction.put(key, bundle.get(key).toString());
                }
            } catch (Throwable ignore) {
            }
        }
        try {
            object.put("isSystemUser", userManager.isSystemUser());
        } catch (Throwable ignore) {
        }
        try {
        object.put("isUserAGoat", userManager.isUserAGoat());
        } catch (Throwable ignore) {
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                object.put("isUserForeground", userManager.isUserForeground());
            }
        } catch (Throwable ignore) {
        }
        try {
            // The no-argument form, describing the calling user, unlike the per-handle value
            // stored in each profile.
            object.put("isUserUnlocked", userManager.isUserUnlocked());
        } catch (Throwable ignore) {
        }
        try {
            object.put("supportsMultipleUsers", UserManager.supportsMultipleUsers());
        } catch (Throwable ignore) {
        }
        out.put("userManager", object);
    }
}
