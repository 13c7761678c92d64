/*
 * Handles secondary-user requests named by the "request" field: logout, login, switchUser and
 * isProfileReady. It answers with a status JSON built by ok and err. Every request first needs
 * multi-user support and Android P or newer. Login asks the mobile web service whether to reuse
 * the existing secondary user or create a new one. Reuse stores a READY status with the user's
 * serial number and posts a saveEnrollment. Creation stores IN_PROGRESS and queues
 * ManagedUserWorker through WorkManager. switchUser and isProfileReady read back the creation
 * status that MDM.DB() keeps as JSON. A null return means there is no result to send.
 */
package com.norvivel.android.mdm.safeclient.documents;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.ManagedUserWorker;
import com.norvivel.android.mdm.safeclient.base.tools.ServiceException;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.base.tools.WebServicesHelper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.ui.JS;

import org.json.JSONObject;

public class ManagedUsers {
    /**
     * Key names used in MDM.DB() to carry secondary-profile state between requests.
     */
    public static final String SECONDARY_PROFILE_TOKEN = "secondaryProfileToken", SECONDARY_PROFILE_USER = "secondaryUserId", SECONDARY_PROFILE_CREATION_STATUS = "secondaryProfileCreationStatus", SECONDARY_PROFILE_ID = "secondaryProfileId";
    private static final String TAG = Constants.TAG_PREFFIX + "MUS";

    public static JSONObject request(JSONObject content) throws Exception {
        JSONObject result = new JSONObject();
        String action = JS.s(content, "request");

        // These checks come before any action, so an unsupported device gets the same error for
        // every request.
        if (!UserManager.supportsMultipleUsers()) {
            err(result, "MULTIPLE_USERS_NOT_SUPPORTED");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            err(result, "INVALID_VERSION");
        } else {
            if (action.equalsIgnoreCase("logout")) {
                DevicePolicyManager policyManager = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName componentName = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
                policyManager.logoutUser(componentName);
                ok(result);
            } else if (action.equalsIgnoreCase("login")) {
                DevicePolicyManager policyManager = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName componentName = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
                UserManager um = (UserManager) ApplicationContext.getContext().getSystemService(Context.USER_SERVICE);

                // Stays -1 when no secondary user is listed. profileReuse then stores -1 as
                // userId, which no serial number from getSerialNumberForUser will match in
                // switchUser.
                long secondaryUserId = -1;
                boolean secondaryUserAvailable = false;
                try {
                    // If several secondary users exist, the serial number of the last one listed
                    // wins.
                    for (UserHandle otherUser : policyManager.getSecondaryUsers(componentName)) {
                        // the last secondary user found is kept
                        secondaryUserId = um.getSerialNumberForUser(otherUser);
                        AppLog.i(TAG, "secondaryUserAvailable available");
                        secondaryUserAvailable = true;
                    }
                } catch (Throwable ignored) {
                    err(result, "REQUEST_UNAVAILABLE_IN_THIS_DEVICE");
                    JS.putS(result, "exception", ignored.getMessage());
                    return result;
                }

                JSONObject inner = new JSONObject();
                inner.put("action", "secondary-user-login");
                JS.putS(inner, "username", JS.s(content, "username"));
                JS.putS(inner, "password", JS.s(content, "password"));
                JS.putS(inner, "locale", JS.s(content, "locale"));

                if (secondaryUserAvailable) {
                    JS.putS(inner, "mode", "reuseProfile");
                    // Sends the managedUserId stored by an earlier profileCreate. If none was
                    // stored, it sends "".
                    JS.putS(inner, "managedUserId", MDM.DB().getString(SECONDARY_PROFILE_ID, ""));
                } else {
                    JS.putS(inner, "mode", "createProfile");
                }

                try {
                    JSONObject response = WebServicesHelper.postRaw(WebServicesHelper.getMobileServiceEndPoint(), inner, WebServicesHelper.buildAuth());
                    boolean isEphemeral = JS.b(JS.doc(response, "response"), "ephemeral");
                    String activationPayload = JS.s(JS.doc(response, "response"), "activationPayload");

                    // Empty payload with ephemeral set gives an error. Empty payload without
                    // ephemeral reuses the existing user. A non-empty payload creates a user,
                    // after the existing ones are removed when ephemeral is set.
                    if (StringHelper.isEmpty(activationPayload) && isEphemeral) {
                        // an ephemeral user cannot be reused without an activation payload
                        err(result, "REQUEST_UNAVAILABLE_IN_THIS_DEVICE");
                        return result;
                    }

                    if (isEphemeral) {
                        // this is ephemeral, delete any other first, wait, then create this one
                        for (UserHandle otherUser : policyManager.getSecondaryUsers(componentName)) {
                            boolean deleted = policyManager.removeUser(componentName, otherUser);
                            AppLog.i(TAG, "Deleting user as ephemeral returned " + deleted);
                            // This blocks for 1.5 s per removed user, so two users add 3 s before
                            // creation starts.
                            Thread.sleep(1500);
                        }
                    }
                    if (StringHelper.isEmpty(activationPayload)) {
                        // Passes the serial number found by the first user scan, not a value from
                        // the response.
                        return profileReuse(content, secondaryUserId, result);
                    } else {
                        return profileCreate(content, response, isEphemeral, result);
                    }

                } catch (ServiceException ex) {
                    // This also catches a ServiceException thrown from profileReuse. Any other
                    // exception, such as an interruption during the sleep, goes to the caller.
                    err(result, ex.getCodeName());
                }
            } else if (action.equalsIgnoreCase("switchUser")) {
                // The stored value defaults to an INVALID status when nothing has been stored yet.
                JSONObject creation = new JSONObject(MDM.DB().getString(SECONDARY_PROFILE_CREATION_STATUS, "{\"status\":\"INVALID\"}"));
                AppLog.i(TAG, "switch user as " + creation.toString());
                // Any status other than READY adds nothing, so an empty result object is returned.
                if (JS.s(creation, "status").equalsIgnoreCase("READY")) {
                    DevicePolicyManager policyManager = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName componentName = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
                    UserManager um = ApplicationContext.getContext().getSystemService(UserManager.class);
                    for (UserHandle otherUser : policyManager.getSecondaryUsers(componentName)) {
                        // userId holds the serial number saved by profileReuse, so the user is
                        // matched by serial number and not by the handle itself.
                        if (um.getSerialNumberForUser(otherUser) == JS.l(creation, "userId")) {
                            AppLog.i(TAG, "Really switching user");
                            // The switch time is recorded before the switch, because switchUser
                            // moves the device away from this user.
                            MDM.DB().setLong(Constants.Keys.LastUserSwitchRequest.name(), System.currentTimeMillis());
                            policyManager.switchUser(componentName, otherUser);
                            return null; // no result, we're switching away
                        }
                    }
                    err(result, "USER_NOT_FOUND");
                }
            } else if (action.equalsIgnoreCase("isProfileReady")) {
                // The stored creation status is returned nested under "isReady", next to status
                // "success".
                JS.putO(result, "isReady", new JSONObject(MDM.DB().getString(SECONDARY_PROFILE_CREATION_STATUS, "{\"status\":\"INVALID\"}")));
                AppLog.i(TAG, "Returning " + result.toString());
                ok(result);
            } else {
                err(result, "INVALID_REQUEST");
            }
        }
        return result;
    }

    private static JSONObject profileCreate(JSONObject content, JSONObject response, boolean isEphemeral, JSONObject result) {
        // here we create a new user
        MDM.DB().setString(SECONDARY_PROFILE_CREATION_STATUS, "{\"status\":\"IN_PROGRESS\"}");
        // Saved so that a later login in reuse mode can send this id back to the service.
        MDM.DB().setString(SECONDARY_PROFILE_ID, JS.s(JS.doc(response, "response"), "managedUserId"));
        try {
            JSONObject json = response.optJSONObject("response");
            if (null != json) {
                json.put("username", JS.s(content, "username"));
                json.put("skipSetupWizard", true);
                json.put("ephemeral", isEphemeral);
                // These options are added only when the response carries a "response" object. The
                // worker receives them inside activationCode.
                json.put("leaveAllAppsEnabled", true);
            }
            // Stored as a long: 1 for ephemeral, 0 otherwise.
            MDM.DB().setLong(Constants.Keys.LastSecondaryUserEphemeral.name(), isEphemeral ? 1 : 0);
            response.put("request", content);

            Data input = new Data.Builder().putBoolean("useWorkProfile", false).putString("activationCode", response.toString()).build();
            OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(ManagedUserWorker.class).setInputData(input).build();
            // The unique name with REPLACE means a second login, while one is still pending,
            // replaces the queued work.
            WorkManager.getInstance(ApplicationContext.getContext()).enqueueUniqueWork("managed-user", ExistingWorkPolicy.REPLACE, worker);
        } catch (Exception ex) {
            // The failure is stored as an ERROR status with the message and class name, so
            // isProfileReady can report it.
            JSONObject o = new JSONObject();
            JS.putS(o, "status", "ERROR");
            JS.putS(o, "errorMessage", ex.getMessage());
            JS.putS(o, "errorException", ex.getClass().getCanonicalName());
            MDM.DB().setString(SECONDARY_PROFILE_CREATION_STATUS, o.toString());
            err(result, "REQUEST_UNAVAILABLE_IN_THIS_DEVICE");
            JS.putS(result, "exception", ex.getMessage());
            return result;
        }
        // null means the outcome is reported later through the stored creation status, not
        // straight away.
        return null;
    }

    private static JSONObject profileReuse(JSONObject content, long secondaryUserId, JSONObject result) throws ServiceException, Exception {
        // here we reuse this, as the profile exists;

        JSONObject reuse = new JSONObject();
        // READY together with the serial number is what switchUser needs in order to find and
        // switch to this user.
        JS.putS(reuse, "status", "READY");
        JS.putL(reuse, "userId", secondaryUserId);
        MDM.DB().setString(SECONDARY_PROFILE_CREATION_STATUS, reuse.toString());

        // Uses the token stored under SECONDARY_PROFILE_TOKEN, or "" if none is stored.
        String token = MDM.DB().getString(SECONDARY_PROFILE_TOKEN, "");

        JSONObject record = new JSONObject();
        JS.putS(record, "username", JS.s(content, "username"));
        JS.putL(record, "createdAt", System.currentTimeMillis());
        JS.putS(record, "password", JS.s(content, "password"));

        JSONObject inner = new JSONObject();
        inner.put("action", "secondary-user-login");
        JS.putS(inner, "payload", record.toString());
        JS.putS(inner, "token", token);
        JS.putB(inner, "sendPush", true);
        JS.putS(inner, "managedUserId", MDM.DB().getString(SECONDARY_PROFILE_ID, ""));
        JS.putS(inner, "mode", "saveEnrollment");
        AppLog.i(TAG, "Sending saveEnrollment");
        // The service reply is only logged. The result is success as long as postRaw does not
        // throw.
        AppLog.i(TAG, "Sending saveEnrollment result:" + WebServicesHelper.postRaw(WebServicesHelper.getMobileServiceEndPoint(), inner, WebServicesHelper.buildAuth()));

        ok(result);
        return result;
    }

    /**
     * The code goes into errorMessage as a name, for example "INVALID_REQUEST".
     */
    private static void err(JSONObject result, String code) {
        JS.putS(result, "status", "error");
        JS.putS(result, "errorMessage", code);
    }

    private static void ok(JSONObject result) {
        JS.putS(result, "status", "success");
    }
}
