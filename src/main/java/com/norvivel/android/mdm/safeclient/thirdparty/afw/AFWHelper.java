/*
 * Handles the platform's managed-profile provisioning and owner features for the client, and
 * reports the device's management state to the server. launchProvisioning and provisionWorkProfile
 * start the system provisioning flow with the activation payload in the admin extras bundle.
 * launchProvisioning and onActivityResult record progress as a ProvisioningState name in the
 * client database. addCompatibility collects account, ownership, content-provider IDs and
 * system-update information into request parameters. The remaining methods query
 * DevicePolicyManager for profile-owner or device-owner status, pin a kiosk app as the home
 * activity, and re-enable the hidden Splash component.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.DeprecationHelper;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.main.MDMRequest;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.ui.AppToast;
import com.norvivel.android.mdm.safeclient.ui.DefaultActivity;
import com.norvivel.android.mdm.safeclient.ui.Splash;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AFWHelper {
    /**
     * Request code sent with the provisioning intent; provisionWorkProfile passes the same value
     * as the literal 96.
     */
    public static final int REQUEST_PROVISION_MANAGED_PROFILE = 96;
    private static final String TAG = Constants.TAG_PREFFIX + "AFWHR";

    /**
     * setState stores this as its name under AFWProvisioningState. launchProvisioning writes
     * ProvisioningWaitingForUser or NotEnabled, and onActivityResult writes Success or Failure;
     * none of these methods writes UserHasBeenNotified.
     */
    public enum ProvisioningState {
        NotEnabled,
        ProvisioningWaitingForUser,
        UserHasBeenNotified,
        Success,
        Failure
    };

    /**
     * Reads two hex digits per character, so "4869" gives "Hi". With an odd-length input the last
     * substring call throws, and a non-hex pair throws NumberFormatException.
     */
    public static String hexToASCII(String hexValue) {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexValue.length(); i += 2) {
            String str = hexValue.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    /**
     * Appends each char's code in hex without zero padding, so "Hi" gives "4869", while a char
     * below 0x10 contributes a single digit.
     */
    public static String asciiToHex(String asciiValue) {
        char[] chars = asciiValue.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char ch : chars) {
            hex.append(Integer.toHexString((int) ch));
        }
        return hex.toString();
    }

    public static void launchProvisioning(MDMWrapper wrapper, Activity context) {
        // The stored activation JSON defaults to "{}" and is sent prefixed with
        // ActivationPayload.Origin.QR and a colon. The profile name falls back to the app name.
        String activationData = wrapper.getDB().getString(Constants.Keys.AFWProvisioningActivation.toString(), "{}");

        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("activation", ActivationPayload.Origin.QR + ":" + activationData);
        extras.putString("profileName", wrapper.getDB().getString(Constants.Keys.AFWProfileName.toString(), ApplicationContext.getContext().getString(R.string.app_name)));

        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        DeprecationHelper.addAfwProvision(intent, context);
        // resolveActivity returns null when no activity handles managed-profile provisioning; the
        // state is then NotEnabled and a toast replaces the flow. The waiting state is written
        // before the activity starts, so it is already stored when the result arrives.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            setState(wrapper, ProvisioningState.ProvisioningWaitingForUser);
            context.startActivityForResult(intent, REQUEST_PROVISION_MANAGED_PROFILE);
        } else {
            setState(wrapper, ProvisioningState.NotEnabled);
            AppToast.makeText(37, context, context.getString(R.string.afw_device_provisioning_not_enabled));
        }
    }

    static void setState(MDMWrapper wrapper, ProvisioningState state) {
        wrapper.getDB().setString(Constants.Keys.AFWProvisioningState.toString(), state.toString());
    }

    /**
     * Only RESULT_OK counts as success, so a cancelled or aborted provisioning flow is stored as
     * Failure.
     */
    public static void onActivityResult(int resultCode,  MDMWrapper wrapper, DefaultActivity context) {
        if (resultCode == Activity.RESULT_OK) {
            AppToast.makeText(38, context, context.getString(R.string.afw_provisioning_success));
            setState(wrapper, ProvisioningState.Success);
        } else {
            AppToast.makeText(39, context, context.getString(R.string.afw_provisioning_failed));
            setState(wrapper, ProvisioningState.Failure);
        }
    }

    public static void setProfileName(String name) {
        // Stores under AFWProfileName, the key launchProvisioning reads for the profile name,
        // using the storage singleton instead of a wrapper.
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.AFWProfileName.toString(), name);
    }

    public static MDMRequest searchActivation(MDMWrapper wrapper, ActivationPayload activation) {
        // Keeps the parsed request content under activation_data before returning the request.
        MDMRequest request = MDMRequest.parseLinkAndActivation(activation);
        wrapper.getDB().setString("activation_data", request.getContent().toString());
        return request;
    }

    /**
     * True when this package is profile owner; any Throwable, including a null service, yields
     * false.
     */
    public static boolean isWorkProfile(Context context) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True when this package is device owner; any Throwable yields false.
     */
    public static boolean isDeviceOwner(Context context) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isSystemApp(ApplicationInfo appInfo) {
        boolean isSystemApp = false;
        if (appInfo != null && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
            isSystemApp = true;
        }
        return isSystemApp;
    }

    public static JSONArray getResolveInfoListFromInputMethodsInfoList(final List<InputMethodInfo> inputMethodInfoList, final List<String> packageNames) throws JSONException {
        final JSONArray apps = new JSONArray();
        for (InputMethodInfo inputMethodInfo : inputMethodInfoList) {
            JSONObject app = new JSONObject();
            final ServiceInfo serviceInfo = inputMethodInfo.getServiceInfo();
            if (serviceInfo == null || TextUtils.isEmpty(serviceInfo.packageName)) {
                continue;
            }
            // An input method counts as enabled when packageNames is null, when its app has
            // FLAG_SYSTEM, or when its package is listed. Entries without service info or a
            // package name are skipped entirely.
            boolean enabled = (packageNames == null) || isSystemApp(serviceInfo.applicationInfo) || packageNames.contains(serviceInfo.packageName);
            app.put("serviceInfo", serviceInfo.packageName);
            app.put("enabled", enabled);
            app.put("resolvePackageName", inputMethodInfo.getPackageName());
            apps.put(app);
        }
        return apps;
    }

    /**
     * sUri and URI name the same gservices content provider; getGSFID and getAndroidId each pass
     * android_id as the selection argument.
     */
    private static final Uri sUri = Uri.parse("content://com.google.android.gsf.gservices");
    private static final String ID_KEY = "android_id";

    /**
     * Reads column 1 of the first row as a decimal long and returns it in upper-case hex, so 255
     * becomes FF. Returns "Not found" when there is no cursor, no row or fewer than two columns,
     * and null when anything throws, including a non-numeric value.
     */
    public static String getGSFID(Context con)
    {
        try
        {
            String[] params = { ID_KEY };
            Cursor c = con.getContentResolver().query(sUri, null, null, params, null);
            if (c == null) {
                return "Not found";
            }

            if (!c.moveToFirst() || c.getColumnCount() < 2) {
                c.close();
                return "Not found";
            }

            String gsfID;
            try {
                gsfID = Long.toHexString(Long.parseLong(c.getString(1)));
            } finally {
                c.close();
            }
            return gsfID.toUpperCase().trim();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }



    private static final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");

    /**
     * Does the same lookup as getGSFID but returns lower-case hex, so 255 becomes ff, and returns
     * null on every failure. A NumberFormatException is swallowed; other exceptions propagate
     * after the finally block closes the cursor, and addCompatibility catches them.
     */
    private static String getAndroidId(Context context) {
        Cursor localCursor = null;
        try {
            final String[] arrayOfString = {"android_id"};
            localCursor = context.getContentResolver().query(URI, null, null, arrayOfString, null);

            if (localCursor == null) {
                return null;
            }

            if ((localCursor.moveToFirst()) && (localCursor.getColumnCount() >= 2)) {
                try {
                    return Long.toHexString(Long.parseLong(localCursor.getString(1)));
                } catch (NumberFormatException localNumberFormatException) {
                }
            }
        } finally {
            if (localCursor != null) {
                localCursor.close();
            }
        }
        return null;
    }

    public static void addCompatibility(HTTPURLParameter up, Context context) throws UnsupportedEncodingException {
        // A negative flag value is sent as 0, so -1 becomes afw_reauth=0.
        long reauth = MDMWrapper.getInstance().getFlag(Constants.Flags.ACCOUNT_REAUTH_REQUIRED.name());
        up.addParameter("afw_reauth", Long.toString(reauth >= 0? reauth: 0));

        String as = MDMWrapper.loadString(context, Constants.Flags.AFW_AccountSupport.toString());
        if (as != null) {
            // count stays 0 when AccountManager throws, so an exception also triggers the
            // downgrade. The rewritten value is persisted, so later reports send it too.
            if (as.startsWith("success|")) {
                // a successful account setup is reported as failure once no account is left
                int count = 0;

                try {
                    count = AccountManager.get(ApplicationContext.getContext()).getAccounts().length;
                } catch (Throwable throwable) {
                }
                if (count == 0) {
                    as = "failure|account_removed";
                    MDMWrapper.storeString(context, Constants.Flags.AFW_AccountSupport.toString(), as);
                }
            }
            up.addParameter("afw_as", as);
        }
        String we = MDMWrapper.loadString(context, Constants.Flags.AFW_WorkingEnvironment.toString());
        if (we != null) {
            up.addParameter("afw_we", we);
        }

        // afw_compatibility is 2 with FEATURE_MANAGED_USERS, 1 without it, and stays 0 if the
        // check throws.
        int compatibilityStatus = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            boolean hasManagedUsers = packageManager.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
            compatibilityStatus = hasManagedUsers ? 2 : 1;
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage());
        }
        up.addParameter("afw_compatibility", "" + compatibilityStatus);

        // Each ID lookup is guarded separately so one failure does not drop the remaining
        // parameters. Null results are not sent, but getGSFID's "Not found" is.
        try {
            String gsf_androidid = getAndroidId(context);
            if (gsf_androidid != null) {
                up.addParameter("gsf_androidid", gsf_androidid);
            }
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage());
        }

        try {
            String gsfid = getGSFID(context);
            if (gsfid != null) {
                up.addParameter("gsf_id", gsfid);
            }
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage());
        }


        // afw_status is 0 when unmanaged or on error and 2 for a profile owner. It is 1 for a
        // device owner, because that check runs second and overwrites 2. It becomes 4 whenever
        // MDM_SERIAL is stored, overriding the rest.
        int afw_status = 0;
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                afw_status = 2;
            }
            if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                afw_status = 1;
            }

        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage());
        }
        if (MDMWrapper.loadString(ApplicationContext.getContext(),"MDM_SERIAL") != null) {
            afw_status = 4;
        }
        up.addParameter("afw_status", "" + afw_status);
        up.addParameter("cope", isCOPE()? "1" : "0");
        // security_patch_state stays 0 when there is no pending update or the call throws. A
        // reported 0, the platform's unknown value, becomes 3, so 0 in the parameter only means no
        // information.
        int security_patch_state = 0;
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Without owner privileges the platform throws SecurityException here, which the catch
            // turns into state 0.
            SystemUpdateInfo systemUpdateInfo = devicePolicyManager.getPendingSystemUpdate(MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext()));
            // this can be null
            if (systemUpdateInfo != null) {
                security_patch_state = systemUpdateInfo.getSecurityPatchState();
                if(security_patch_state==0){
                    security_patch_state = 3;
                }
            }
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage());
        }
        up.addParameter("security_patch_state", "" + security_patch_state);
    }

    public static void reactOnBoot(Context context) {
        AppLog.i(TAG, "react on boot [START]");
        // Does nothing unless a kiosk package name was stored under AFW_COSU_BootAppPackageName.
        String boot = MDMWrapper.getInstance().getDB().getString(Constants.Keys.AFW_COSU_BootAppPackageName.toString(), null);

        if (boot != null) {
            launchKioskApp(context, boot);
        }
        AppLog.i(TAG, "react on boot [END]");
    }

    public static void launchKioskApp(Context context, String packageName) {
        AppLog.i(TAG, "launching kiosk app:" + packageName);

        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = MDMDeviceAdminReceiver.getComponentName(context);

        // A MAIN filter with HOME and DEFAULT categories makes the package's launch activity the
        // persistent home screen once it is registered below.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        intentFilter.addCategory(Intent.CATEGORY_HOME);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        Intent intentAppLaunch = context.getPackageManager().getLaunchIntentForPackage(packageName);

        // Nothing changes when the package has no launch intent. The package's existing persistent
        // preferences are cleared before the new one is added. Both calls need this app to be
        // device or profile owner, otherwise DevicePolicyManager throws SecurityException, which
        // this method does not catch.
        if (null != intentAppLaunch) {
            String name = intentAppLaunch.getComponent().getClassName();
            mDevicePolicyManager.clearPackagePersistentPreferredActivities(adminComponent, packageName);
            mDevicePolicyManager.addPersistentPreferredActivity(adminComponent, intentFilter, new ComponentName(packageName, name));

            intentAppLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentAppLaunch);
        }
    }

    /**
     * Unlike launchProvisioning, this passes payload unchanged, skips education and consent
     * screens, allows offline provisioning and writes no ProvisioningState. The intent is resolved
     * against the given activity but started from the enrollment activity with request code 96, so
     * that activity receives the result. Returns whether the flow was started.
     */
    public static boolean provisionWorkProfile(Activity activity, String payload, String as) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);

        PersistableBundle extras = new PersistableBundle();
        extras.putString("activation", payload);
        extras.putString("profileName", as);

        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_EDUCATION_SCREENS, true);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_USER_CONSENT, true);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOW_OFFLINE, true);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);

        DeprecationHelper.addAfwProvision(intent, activity);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            Log.d(TAG, "Starting activity for intent [START]");

            ApplicationContext.getAppSettings().getEnrollmentActivity().startActivityForResult(intent, 96);

            Log.d(TAG, "Starting activity for intent [END]");

            return true;
        }
        AppToast.makeText(40,
                activity,
                activity.getString(R.string.afw_device_provisioning_not_enabled));
        return false;
    }

    /**
     * True when this package is neither profile owner nor device owner; unlike isWorkProfile and
     * isDeviceOwner, an exception yields true here.
     */
    public static boolean isNormalDevice(Context context) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                return false;

            }
            if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            return true;
        }
    }

    public static boolean isCOPE() {
        try {
            boolean cope = false;
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            String packageName = ApplicationContext.getContext().getPackageName();
            // The SDK check comes first, so isOrganizationOwnedDeviceWithManagedProfile, added in
            // API level 30, is never called on older versions; profile ownership is also required.
            if (Build.VERSION.SDK_INT >= 30 && devicePolicyManager.isProfileOwnerApp(packageName) && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
                cope = true;
            }
            return cope;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void showApp(Context context) {
        try {
            if (AFWHelper.isWorkProfile(context)) {
                // we cannot show ..
                return;
            }
            Log.d(TAG, "testing if app must appear again...");
            UserManager myUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // Acts only when exactly one user profile exists and the ClientHidden flag is
            // positive. The flag is removed first, then Splash is set to state 1, the platform's
            // enabled state, with DONT_KILL_APP so the running process is not stopped.
            int size = myUserManager.getUserProfiles().size();

            long hidden = MDMWrapper.getFlag(context, Constants.Flags.ClientHidden.toString());
            if (size == 1) {
                if (hidden > 0) {
                    MDMWrapper.removeFlag(Constants.Flags.ClientHidden.toString(), context);
                    PackageManager pm = context.getPackageManager();
                    ComponentName componentName = new ComponentName(context, Splash.class);
                    pm.setComponentEnabledSetting(componentName, 1, PackageManager.DONT_KILL_APP);
                    Log.i(TAG, "making the app appear again");
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, t.getMessage());
        }
    }
}
