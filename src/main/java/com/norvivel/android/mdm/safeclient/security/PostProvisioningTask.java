/*
 * Runs once after the device or profile has been provisioned. It sets a profile name, reads the
 * admin extras bundle from the provisioning intent, and turns one entry into an activation payload
 * stored through ActivationLogic. A ProvisioningDone flag, read and set through MDMWrapper, makes
 * every later call return false without doing any work. If there is no "activation" entry, the
 * last remaining bundle key is used as the activation source, handled one way when any key starts
 * with "kme" and another way otherwise. getPostProvisioningLaunchIntent separately builds the
 * intent that opens DefaultActivity when the app is profile owner or device owner.
 */
package com.norvivel.android.mdm.safeclient.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.PersistableBundle;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.AuditLogPolicy;
import com.norvivel.android.mdm.safeclient.ui.BootAudit;
import com.norvivel.android.mdm.safeclient.ui.DefaultActivity;

import java.util.Iterator;

/**
 * Performs the post-provisioning (profile-owner) steps
 */
public class PostProvisioningTask {

    private static final String POST_PROV_PREFS = "post_prov_prefs";
    private static final String KEY_POST_PROV_DONE = "key_post_prov_done";
    private static final String KEY_DEVICE_OWNER_STATE = "android.app.extra.PERSISTENT_DEVICE_OWNER_STATE";

    private static final String TAG = Constants.TAG_PREFFIX+"PPT";

    private final Context mContext;
    private final DevicePolicyManager mDevicePolicyManager;
    /**
     * Admin component from MDMDeviceAdminReceiver, passed to each DevicePolicyManager call that
     * needs one.
     */
    private final ComponentName component;

    /**
     * Create a new instance to perform post-provisioning operations
     */
    public PostProvisioningTask(Context context) {
        mContext = context;
        mDevicePolicyManager = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        component = MDMDeviceAdminReceiver.getComponentName(context);
    }

    /**
     * Run all the operations that fully manage the profile after creation
     * of the managed profile - this method runs only once
     *
     * @param mProvisioningIntent the intent that this activity was started
     *                            with - may be used to obtain configuration
     *                            values
     */
    public boolean performPostProvisioningOperations(Intent mProvisioningIntent) {

        boolean postProvisioningDone = isPostProvisioningDone();

        if (postProvisioningDone) {
            Log.i(TAG, "performPostProvisioningOperations [ALREADY]");
            return false;
        }

        // The flag is set before the work starts, so a failure below still counts as done and
        // these steps do not run again on a later call.
        markPostProvisioningDone();

        try {
            AuditLogPolicy.push(AuditLogPolicy.EventType.Enrollment, AuditLogPolicy.Level.Info, "onProfileProvisioningComplete");
            AppLog.i(TAG, "onProfileProvisioningComplete [START]");

            boolean activated = false;
            // A missing extras bundle becomes an empty one: the loops run zero times, the profile
            // name stays the app name, and no activation is stored.
            PersistableBundle bundle = mProvisioningIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            if (bundle == null)
                bundle = new PersistableBundle();
            String lastKey = null;
            Object lastValue = null;
            String profileName = ApplicationContext.getContext().getString(R.string.app_name);

            // This first pass only picks the profile name; a non-String value under "profileName"
            // throws ClassCastException, which the outer catch receives after the flag is already
            // set.
            for (String k : bundle.keySet()) {
                Object v = bundle.get(k);
                if (k.equals("profileName") && v != null) {
                    profileName = (String) v;
                    AppLog.i(TAG, "Using profile name:" + profileName);
                }
            }
            mDevicePolicyManager.setProfileName(component, profileName);

            // Decided before the main loop because the parser used for the "activation" entry
            // depends on whether any key, in any position, starts with "kme".
            boolean kme = isKme(bundle);

            // Keys dualdar-config, profileName and any starting with kme are skipped and never
            // become lastKey; every other key, including activation, updates lastKey and
            // lastValue, so the bundle's iteration order decides which key ends up last.
            for (String k : bundle.keySet()) {
                Object v = bundle.get(k);
                if (k != null) {
                    BootAudit.i(TAG, "Activation key with name [" + k + "]");
                    if (k.equalsIgnoreCase("dualdar-config"))
                        continue;

                    if (k.equals("profileName"))
                        continue;

                    if (k.toLowerCase().startsWith("kme"))
                        continue;

                    // Example: extras {activation: "X"} store a payload parsed from "X" and set
                    // activated, which turns off the fallback below.
                    if (k.equalsIgnoreCase("activation")) {
                        BootAudit.i(TAG, "Matching this");

                        // A null activation value throws, so the method ends in the outer catch
                        // with no payload stored.
                        String value = (String) v;
                        if (value == null)
                            throw new NullPointerException();

                        if (AFWHelper.isWorkProfile(mContext)) {
                            mDevicePolicyManager.setProfileEnabled(component);
                        }

                        ActivationPayload payload = null;

                        if (kme)
                            payload = ActivationPayload.parseKme(value);
                        else
                            payload = ActivationPayload.parse(value);

                        ActivationLogic.storeActivation(payload, mContext);
                        activated = true;
                    }
                    lastKey = k;
                    lastValue = v;
                }
            }

            BootAudit.i(TAG, "Activated:" + lastKey + ":" + activated);
            // Fallback when no activation entry was found: the last non-skipped key drives
            // activation, and the device-owner flag is set first.
            if (lastKey != null && !activated) {
                BootAudit.i(TAG, "Using main key:" + lastKey);

                MDMWrapper.setFlag(Constants.Flags.AfWDeviceOnwer.toString(), mContext);

                if (kme) {
                    BootAudit.i(TAG, "Using KME");

                    // In the KME case the value is used, not the key: "(" is prefixed before
                    // ActivationLogic.decode, and the result is wrapped as "KME_DO:" + code + ")"
                    // before parsing.
                    lastValue = "(" + lastValue;
                    String code = ActivationLogic.decode((String) lastValue);
                    ActivationPayload payload = ActivationPayload.parse("KME_DO:" + code + ")");

                    ActivationLogic.storeActivation(payload, mContext);

                } else {

                    // Otherwise the key name itself is read as hex and converted to ASCII text,
                    // and the Play Store package is hidden before the activation is stored with
                    // origin AFW.
                    String code = AFWHelper.hexToASCII(lastKey);
                    mDevicePolicyManager.setApplicationHidden(component, "com.android.vending", true);

                    BootAudit.i(TAG, "Activating play store...");

                    ActivationLogic.storeActivation(new ActivationPayload(code, ActivationPayload.Origin.AFW), mContext);
                }
            }

            // Sets the flag again when the app is device owner, which covers the path where an
            // activation entry was present and the fallback did not run.
            if (AFWHelper.isDeviceOwner(mContext)) {
                MDMWrapper.setFlag(Constants.Flags.AfWDeviceOnwer.toString(), mContext);
            }
        } catch (Throwable cause) {
            BootAudit.e(TAG, cause.getMessage(), cause);
        }

        BootAudit.i(TAG, "Finished");
        // Returns true whenever this call claimed the flag, even if a step above threw.
        return true;
    }

    /**
     * Checks every key without stopping early; null keys are ignored.
     */
    private boolean isKme(PersistableBundle bundle) {
        boolean kme_found = false;
        for (String k : bundle.keySet()) {
            if (k != null && k.toLowerCase().startsWith("kme")) {
                kme_found = true;
            }
        }
        return kme_found;
    }

    /**
     * Get an intent to launch the default activity after provisioning.
     *
     * @param mProvisioningIntent the intent that this activity was started
     *                            with - may be used to obtain configuration
     *                            values
     * @return Intent the intent to launch from the host activity
     */
    public Intent getPostProvisioningLaunchIntent(Intent mProvisioningIntent) {
        PersistableBundle extras = mProvisioningIntent
                .getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        String adminPackage = mContext.getPackageName();

        boolean isSyncAuthSupported = LaunchIntentUtil.isSynchronousAuthLaunch(extras);
        LaunchIntentUtil.isCosuLaunch(extras);
        boolean isProfileOwner = mDevicePolicyManager.isProfileOwnerApp(adminPackage);
        boolean isDeviceOwner = mDevicePolicyManager.isDeviceOwnerApp(adminPackage);
        if (!isProfileOwner && !isDeviceOwner) {
            return null;
        }

        Intent launchIntent = new Intent(mContext, DefaultActivity.class);

        if (isSyncAuthSupported) {
            String primaryAccountName = LaunchIntentUtil.getAddedAccountName(extras);
            if (primaryAccountName != null) {
                launchIntent.putExtra("account_name", primaryAccountName);
            }
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return launchIntent;
    }


    /**
     * Set a flag to indicate that post-provisioning has been done
     */
    private void markPostProvisioningDone() {

        MDMWrapper.setFlag(Constants.Flags.ProvisioningDone.toString(), mContext);

    }

    /**
     * Check if post-provisioning is done by checking for a flag
     *
     * @return true if post-provisioning is done
     */
    private boolean isPostProvisioningDone() {

        // Any positive stored value counts as done; 0 or a negative value means the steps have not
        // run.
        long v = MDMWrapper.getFlag(mContext, Constants.Flags.ProvisioningDone.toString());

        return v > 0;
    }

    /**
     * True only when the permission's base protection level is dangerous; an unknown permission
     * name is logged and yields false.
     */
    private boolean isRuntimePermission(PackageManager pm, String permission) {
        try {
            PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
            if (permissionInfo != null) {
                int type = permissionInfo.protectionLevel & android.content.pm.PermissionInfo.PROTECTION_MASK_BASE;
                if (type == android.content.pm.PermissionInfo.PROTECTION_DANGEROUS) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG,
                    "Could not retrieve info about the permission: " + permission);
        }
        return false;
    }
}
