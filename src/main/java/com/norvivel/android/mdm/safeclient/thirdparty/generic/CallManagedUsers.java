package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import android.content.Context;
import android.os.UserManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.documents.ManagedUsers;
import com.norvivel.android.mdm.safeclient.ui.JS;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "ManagedUsers" package of a generic document: the secondary user requests of
 * documents.ManagedUsers (login, logout, switchUser, isProfileReady), with the request named by
 * the "request" parameter or else by the function. "getInstalledApps" returns the apps recorded
 * as installed in a secondary user.
 */
public class CallManagedUsers extends Call {

    private static final String TAG = Constants.TAG_PREFFIX + "CMU";
    private static final String INSTALLED_APPS = "ManagedUserInstalledApps";

    public CallManagedUsers(Payload payload, JSONObject command, String function, JSONObject parameters) {
        super(payload, command, function, parameters);
    }

    @Override
    public Call execute() throws Exception {
        AppLog.i(TAG, "Running:" + getFunction());
        if (isFunction("getInstalledApps")) {
            return setSuccess(loadInstalledApps().toString());
        }
        JSONObject content = new JSONObject(getParameters().toString());
        if (!content.has("request")) {
            content.put("request", getFunction());
        }
        JSONObject outcome = ManagedUsers.request(content);
        // No outcome means the request goes on by itself (profile creation, user switch).
        if (outcome == null) {
            return setSuccess(null);
        }
        if (JS.s(outcome, "status").equalsIgnoreCase("success")) {
            return setSuccess(outcome.toString());
        }
        return setFailure(ErrorTag.BadRequest, JS.s(outcome, "errorMessage"));
    }

    private static JSONArray loadInstalledApps() {
        JSONArray list = JS.safeParseArray(MDM.DB().getString(INSTALLED_APPS, "[]"));
        return list == null ? new JSONArray() : list;
    }

    /**
     * Only apps installed while running in a secondary user (not the system user) are recorded.
     */
    public static void recordAppInstalled(String packageName) {
        UserManager um = (UserManager) ApplicationContext.getContext().getSystemService(Context.USER_SERVICE);
        if (um == null || um.isSystemUser()) {
            return;
        }
        JSONArray list = loadInstalledApps();
        for (int i = 0; i < list.length(); i++) {
            if (packageName.equals(list.optString(i))) {
                return;
            }
        }
        list.put(packageName);
        MDM.DB().setString(INSTALLED_APPS, list.toString());
    }

    public static void recordAppUninstalled(String packageName) {
        JSONArray list = loadInstalledApps();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (!packageName.equals(list.optString(i))) {
                kept.put(list.optString(i));
            }
        }
        if (kept.length() != list.length()) {
            MDM.DB().setString(INSTALLED_APPS, kept.toString());
        }
    }
}
